package com.welvelia.android.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.screen.ScreenStateListener;

/**
 * A screen of the host activity: it makes its view, says in which panel it is shown, and gets the
 * lifecycle, key and result events of the activity while it is registered.
 */
public interface KeyHandlingScreen extends ScreenStateListener {

    /**
     * The panel a screen is shown in.
     */
    enum PanelPosition {
        HUB,
        INNER,
        INNER_RIGHT,
        OUTER
    }

    /**
     * @return the routes this screen is registered under
     */
    String[] requiredPermissions();

    View createView(LayoutInflater inflater, ViewGroup container, String viewId, Bundle state);

    PanelPosition resolvePanel(String viewId, Bundle state);

    void onTitleChanged(String viewId);

    void onHide();

    void onShow();

    void onBackPressed();

    void onDestroyView();

    void onConfigChanged(Configuration newConfig, boolean refreshView);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyLongPress(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onKeyMultiple(int keyCode, int count, KeyEvent event);

    void onResultReceived(int requestCode, int resultCode, Intent data);
}
