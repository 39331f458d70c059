package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.screen.WebViewScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zive subscription web view page controller
 *
 */
public class ZiveWebviewPage
    extends BaseTvScreen<WebViewScreen> {

  /**
   * Logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(ZiveWebviewPage.class);

  public ZiveWebviewPage(ActivityHost host, Bundle extras) {
    super(host, extras);
  }

  @Override
  public WebViewScreen inflateScreen(LayoutInflater layoutInflater, ViewGroup contentView, String layoutId, Bundle extras) {
    return createScreen(layoutInflater, contentView, layoutId, extras);
  }

  public WebViewScreen createScreen(LayoutInflater layoutInflater,
                                    ViewGroup contentView,
                                    String layoutId,
                                    Bundle extras) {
    // The base inflate runs first so the toolbar reset and title below are not overwritten.
    super.inflateScreen(layoutInflater, contentView, layoutId, extras);
    this.getToolbarController().show();

    Toolbar layoutToolbar = this.getToolbarController().getToolbar();
    if (layoutToolbar != null) {
      layoutToolbar.setTitle(R.string.tv_zive_webview_title);
    }

    // The web view is reused, and the URL is reloaded whenever "bkurl" is present; without it the
    // previous page stays.
    if (screen == null) {
      // Creates screen
      screen = new WebViewScreen(layoutInflater, contentView);
    }

    if (extras != null && extras.containsKey("bkurl")) {
      screen.loadUrl(extras.getString("bkurl"));
    }

    return screen;
  }

  @Override
  protected void applyDefaultBackground() {
    // This page always uses the SFR Play background instead of the default one.
    backgroundImage = createSfrPlayBackground();
    showBackground(backgroundImage, null);
  }

  @Override
  public void onTitleChanged(String title) {
    super.onTitleChanged(title);

    // A title change destroys the web view and drops it, so the next createScreen builds a new
    // one.
    if (screen != null) {
      screen.destroy();
      screen = null;
    }
  }

  /**
   * Check permissions required to open the screen defined by active key
   *
   * @return the list of permissions that must be checked to decide wether the view can be opened
   */
  @Override
  public String[] requiredPermissions() {
    return new String[]{"/vod/zive/subscription"};
  }

  /**
   * Resolve screen panel position
   *
   * @param url      Url
   * @param bundle Extras
   * @return the position
   */
  @Override
  public KeyHandlingScreen.PanelPosition resolvePanel(String url, Bundle bundle) {
    // Single panel layout
    return KeyHandlingScreen.PanelPosition.INNER;
  }
}
