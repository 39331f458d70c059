/*
 * Controller for a pager of content detail pages built from an item list carried in the route
 * extras. createTabScreen reads the orientation, pass category id and title and the "items" list,
 * restores the selected position unless this is a return, and loads the list into VodItemAdapter;
 * the screen is created only once. The adapter's createItem builds one detail presenter per item
 * and picks the presenter and route from the item's class. updateDetail changes the background as
 * the selected page changes. The static resolveItemRoute maps the selected item in such extras to
 * its detail route.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VOD content list page controller
 *
 */
public class VodItemListPage extends BaseContentView {

  /**
   * Logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(VodItemListPage.class);

  /**
   * Created on the first createTabScreen and reused afterwards.
   */
  private VodItemAdapter itemAdapter;

  /**
   * Display mode
   */
  private VodTypes.Orientation displayMode = VodTypes.Orientation.PORTRAIT;

  @Override
  public ViewProvider inflateScreen(LayoutInflater layoutInflater,
                                    ViewGroup contentView,
                                    String layoutId,
                                    Bundle extras) {
    return createTabScreen(layoutInflater, contentView, layoutId, extras);
  }

  public VodItemListPage(ActivityHost host, Bundle extras) {
    super(host, extras);

  }

  /**
   * Returns null unless extras hold both "items" and a non-null "selectedItem"; extras itself must
   * not be null. A VodNCItem resolves to "/vod/nc/item" and any other content to "/vod/sfr/item".
   * In both cases the item and its image info are written into bundle.
   */
  public static String resolveItemRoute(Bundle extras, Bundle bundle) {
    String resolved = null;
    SFRContent content = null;

    if (extras.containsKey("items") && extras.containsKey("selectedItem")) {
      content = extras.getParcelable("selectedItem");
    }

    if (content != null) {
      bundle.putParcelable("tca_bkp_bii", content.getImageInfo());
      if (content instanceof VodNCItem) {
        bundle.putParcelable("item", content);
        resolved = "/vod/nc/item";
      } else {
        bundle.putParcelable("item", content);
        resolved = "/vod/sfr/item";
      }
    }

    return resolved;
  }

  /**
   * Create the activity screen
   *
   * @param layoutInflater layout inflater
   * @param contentView    parent screens view
   * @param layoutId       layout id
   * @param extras      arguments
   * @return created activity screen
   */
  @Override
  public ViewPagerTabScreen createTabScreen(LayoutInflater layoutInflater,
                                        ViewGroup contentView,
                                        String layoutId,
                                        Bundle extras) {
    super.createTabScreen(layoutInflater, contentView, layoutId, extras);

    if (itemAdapter == null) {
      itemAdapter = new VodItemAdapter();
    }

    if (extras != null) {
      // When true, saved positions are not overwritten, so the page shown before is kept.
      boolean reinflate = extras.getBoolean("loading_view_back", false);

      if (extras.containsKey("cio")) {
        this.displayMode = VodTypes.Orientation.fromName(extras.getString("cio"));
      }

      String passCategoryId;
      String passCategoryTitle;
      passCategoryId = extras.containsKey("pass_category_id") ? extras.getString("pass_category_id") : null;
      passCategoryTitle = extras.containsKey("pass_category_title") ? extras.getString("pass_category_title") : null;

      List<SFRContent> items = null;
      if (extras.containsKey("items")) {
        items = extras.getParcelableArrayList("items");

        // indexOf relies on equals; an item missing from the list gives -1, which is passed to
        // setPosition.
        if (extras.containsKey("selectedItem") && !reinflate) {
          int selectedItemIdx = items.indexOf(
              (SFRContent) extras.getParcelable("selectedItem")
          );
          this.setPosition(currentKey, selectedItemIdx);
        }
        // Runs after the selected-item lookup under the same key, so "bksp" wins. Example:
        // selected index 3 and "bksp" 5 give position 5.
        if (extras.containsKey("bksp") && !reinflate) {
          int currentTabscreen = extras.getInt("bksp");
          this.setPosition(currentKey, currentTabscreen);
        }
      }

      // Without "items" the adapter receives a null list. Nothing is updated when extras are null.
      itemAdapter.setItems(items);
      itemAdapter.setCategoryExtras(passCategoryId, passCategoryTitle);
      itemAdapter.notifyDataSetChanged();
    }

    // The screen is reset and the adapter attached only when the screen is first created.
    if (screen == null) {
      // Creates screen
      screen = new ViewPagerTabScreen(layoutInflater, contentView, activity, false);
      ((ViewPagerTabScreen) screen).reset();
      this.setAdapter(itemAdapter);
    }

    disableBackground = true;

    return (ViewPagerTabScreen) screen;
  }

  @Override
  public String[] requiredPermissions() {
    return new String[]{"/vod/tab/item"};
  }

  @Override
  protected void updateDetail(ContentPagerAdapter.PageItem item, int index) {
    super.updateDetail(item, index);

    if (screen != null) {
      // The index must be inside the current list, or get throws.
      SFRContent content = itemAdapter.getItems().get(index);
      // Items from the provider checked here hand the pending logo callback to intoCallback, drop
      // it and restore the default background. Every other page gets a new logo callback and a
      // background built from the page's image info.
      if (content instanceof SFRVodItem && ((SFRVodItem) content).getCatalog() == VodTypes.Provider.ZIVE) {

        // Default background for ZIVE
        ImageLoader.getInstance(activity).intoCallback(logoCallback);
        logoCallback = null;
        refreshBackground();
      } else {

        // Default behaviour
        logoCallback = new LogoImageCallback(item.pageId);
        backgroundImage = new com.welvelia.android.tv.root.helpers.ImageLoader.ImageInfoSource(activity, item.imageInfo);
        this.showBackground(backgroundImage, logoCallback);
      }
    }
  }

  public class VodItemAdapter extends ContentPagerAdapter<SFRContent> {

    private String passCategoryId;

    private String passCategoryTitle;

    /**
     * Counter incremented to define size of layout
     */
    private final AtomicInteger itemCounter = new AtomicInteger(0);

    /**
     * Stored values are copied into the extras of each detail page created afterwards.
     */
    public void setCategoryExtras(String categoryId, String categoryTitle) {

      this.passCategoryId = categoryId;
      this.passCategoryTitle = categoryTitle;
    }



    @Override
    public String getItemTitle(SFRContent item) {
      final String title = item.getTitle();
      return title == null ? "" : title;
    }

    @Override
    public PageItem createItem(SFRContent sfrContent, int position) {
      // The counter is never reset, so each created page gets the next number (1, 2, 3 and so on).
      // It is stored under "tca_bki_ti" and passed to the PageItem.
      int newSize = itemCounter.incrementAndGet();

      BaseTvScreen view;
      String key;
      Bundle itemExtras = new Bundle();

      itemExtras.putInt("tca_bki_ti", newSize);
      itemExtras.putBoolean("tca_bkb_dbob", true);

      // NC items get VodNcItemPresenter and no pass category extras. Other content gets
      // VodDetailPresenter plus the pass id and title, when these are non-empty. Both get the
      // orientation as "cio" through toString.
      if (sfrContent instanceof VodNCItem) {
        view = new VodNcItemPresenter(host, null);
        key = "/vod/nc/item";
        itemExtras.putParcelable("item", sfrContent);
        itemExtras.putBoolean("tca_bkb_dtu", true);
        itemExtras.putBoolean("tca_bkb_eau", false);
        itemExtras.putString("cio", displayMode.toString());
      } else {
        view = new VodDetailPresenter(host, null);
        key = "/vod/sfr/item";
        itemExtras.putParcelable("item", sfrContent);
        itemExtras.putBoolean("tca_bkb_dtu", true);
        itemExtras.putBoolean("tca_bkb_eau", false);
        itemExtras.putString("cio", displayMode.toString());

        if (!TextUtils.isEmpty(passCategoryId)) {
          itemExtras.putString("pass_category_id", passCategoryId);
        }
        if(!TextUtils.isEmpty(passCategoryTitle)) {
          itemExtras.putString("pass_category_title", passCategoryTitle);
        }
        itemExtras.putBoolean("tca_bkb_nf", useSfrBackground);
      }

      view.setRouter(getRouter());
      // The content's image info travels with the PageItem; updateDetail reads it back as
      // item.imageInfo for the background.
      return new PageItem<>(view, key, itemExtras, newSize, false, sfrContent.getImageInfo());
    }
  }
}
