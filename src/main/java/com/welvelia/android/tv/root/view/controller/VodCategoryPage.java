/*
 * Controller for a category tab page. It reads the category from the route extras, decides whether
 * to reload, and fills a pager adapter whose pages are either item lists or nested category views.
 * Loading has two steps. loadCategoryItems reports to itemListener, whose onItem either asks
 * loadCategories for the subcategories, with this page as callback, or navigates to a subscription
 * or detail page. onCategories then puts the subcategories into the adapter and refreshes the
 * pager. The pass category id, title and logo colour given to the adapter in createTabScreen are
 * copied into the pages and click routes it creates.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.VodSource;
import com.welvelia.android.tv.root.data.account.VodRepository;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;
import com.welvelia.android.tv.service.AccountService;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VOD category page controller
 *
 */
public class VodCategoryPage
    extends BaseContentView implements VodSource.VodCategoryListCallback {

  /**
   * Logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(VodCategoryPage.class);

  /**
   * Screen header adapter
   */
  private VodCategoryAdapter categoryAdapter;

  /**
   * Current category
   */
  private VodCategory currentCategory;

  /**
   * Loader
   */
  private final VodSource categoryLoader;

  /**
   * Read from "bkfd" only when the extras carry "category"; otherwise the last value is kept. When
   * true, onItem always lists subcategories, and a repeated category is not reloaded unless the
   * adapter is empty.
   */
  private boolean fullDisplay = false;

  public VodCategoryPage(ActivityHost host, Bundle extras) {
    super(host, extras);
    // The cast requires the app to be the application class.
    categoryLoader = new VodRepository((SFRTvApplication) app);
  }

  @Override
  public ViewProvider inflateScreen(LayoutInflater layoutInflater,
                                    ViewGroup contentView,
                                    String layoutId,
                                    Bundle extras) {
    // Inflation goes through createTabScreen, so its reload logic runs on every inflation.
    return createTabScreen(layoutInflater, contentView, layoutId, extras);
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
    // Captured before currentCategory is reset below, so that the reload test can compare the old
    // category with the new one.
    VodCategory previousCategory = currentCategory;

    boolean reinflate = false;
    super.createTabScreen(layoutInflater, contentView, layoutId, extras);

    // The screen and adapter are created once and reused across inflations.
    if (screen == null) {
      // Creates screen
      screen = new ViewPagerTabScreen(layoutInflater, contentView, activity, false);

      if (categoryAdapter == null) {
        categoryAdapter = new VodCategoryAdapter();
      }
      this.setAdapter(categoryAdapter);

    }

    // onItem later re-navigates to this key on non-tablet devices.
    currentKey = layoutId;

    String currentCategoryId = null;
    // Extras without "category" leave this null, which clears the adapter without starting a load.
    currentCategory = null;
    if (extras != null) {
      // "loading_view_back" marks a return to this page; it can let a repeated category keep its
      // items.
      reinflate = extras.getBoolean("loading_view_back", false);

      if (extras.containsKey("category")) {
        currentCategory = (VodCategory) extras.getSerializable("category");
        if(extras.containsKey("bkfd"))
          fullDisplay  =  extras.getBoolean("bkfd");

      }

      String passCategoryId = null;
      String passCategoryTitle = null;
      if (extras.containsKey("pass_category_id")) {
        passCategoryId = extras.getString("pass_category_id");
      }
      if(extras.containsKey("pass_category_title")) {
        passCategoryTitle = extras.getString("pass_category_title");
      }
      // Tracking uses the pass id, not the category's own id; it is null when that key is absent.
      currentCategoryId = passCategoryId;

      // The colour is 0 when there is no spotlight logo, and the adapter treats 0 as no logo. With
      // null extras the adapter keeps its earlier values.
      categoryAdapter.setCategoryExtras(passCategoryId, passCategoryTitle, spotlightLogo != null ? spotlightLogo.colorRes : 0);
    }

    // Track category
    trackCategory(currentCategoryId);

    // Reload when the category changed, nothing is loaded yet, or the same category is shown again without restore
    if (this.currentCategory == null || !this.currentCategory.equals(previousCategory) || categoryAdapter.getItems() == null
        || !reinflate && !fullDisplay && this.currentCategory.equals(previousCategory)) {
      // Example: the same category comes back with items loaded. If reinflate and fullDisplay are
      // both false, the items are cleared and reloaded. If either is true, the loaded items stay.
      // Clearing and refreshing first empties the pager while the load runs.
      categoryAdapter.setItems(null);
      refresh();

      // With no category, the pager stays empty and the progress indicator is not shown.
      if (this.currentCategory != null) {
        ((ViewPagerTabScreen) screen).setProgressVisible(true);
        categoryLoader.loadCategoryItems(currentCategory, itemListener);
      }

    }

    // disableBackground ends true whenever the second flag is false; if that flag is true, the
    // current value is kept.
    if (!disableBackground && !useSfrBackground) {
      disableBackground = true;
    }

    return (ViewPagerTabScreen) screen;
  }

  /**
   * Reports the category view to the tracker
   *
   * @param currentCategoryId pass category id, if any
   */
  private void trackCategory(String currentCategoryId) {
    // The tracked label is resolved from the category's catalog, or from null when there is no
    // category, together with the pass id. It is sent as a VIEW report.
    VodTypes.VodCategory trackCat = VodTypes.VodCategory.resolveFromProvider((ConfigProvider) app, currentCategory != null ? currentCategory.getCatalog() : null, currentCategoryId);
    ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_VOD_CATEGORY).setMessage(trackCat.getLabel()).build());
  }

  /**
   * Check permissions required to open the screen defined by active key
   *
   * @return the list of permissions that must be checked to decide wether the view can be opened
   */
  @Override
  public String[] requiredPermissions() {
    // Permission key checked before this page opens.
    return new String[]{"/vod/tab/category"};
  }

  @Override
  protected void updateDetail(ContentPagerAdapter.PageItem item, int index) {
    // For category pages, the click listener is the one from createItem that opens sub tabs; for
    // leaf pages it is not set there.
    super.updateDetail(item, index);

    // Hook for updating info
    if (item != null && screen != null) {
      ((ViewPagerTabScreen) screen).setFloatingAction(item.showBadge, 0, item.clickListener);
    }
  }

  /**
   * The progress indicator is hidden first. A null list leaves the adapter in the cleared state
   * set before loading.
   */
  @Override
  public void onCategories(List<VodCategory> categories) {
    // Loaded categories
    if (screen != null) {
      ((ViewPagerTabScreen) screen).setProgressVisible(false);
    }
    if (categories != null) {
      categoryAdapter.setItems(categories);
      refresh();
    }
  }

  /**
   * Only hides progress, so the pager stays empty.
   */
  @Override
  public void onVodCategoriesEmpty() {
    if (screen != null) {
      ((ViewPagerTabScreen) screen).setProgressVisible(false);
    }
  }

  /**
   * Receives the result of loadCategoryItems and picks the next step: list subcategories, open the
   * subscription page, or open a detail page.
   */
  private final VodSource.VodItemCallback itemListener = new VodSource.VodItemCallback() {
    @Override
    public void onItem(SFRVodItem item) {

      // A new item, or a page opened with "bkfd" true, goes straight to the subcategory listing.
      if (item.isNew() || fullDisplay) {
        // Display listing
        categoryLoader.loadCategories(
            currentCategory,
            VodCategoryPage.this
        );
      } else {
        if (item.getGenre2() != null && !TextUtils.isEmpty(item.getGenre2())) {
          // After navigating, the provider is marked refresh-pending, which this check reads, so
          // the subscription branch is skipped while that mark stands.
          if (!((SFRTvApplication) app).getServiceProvider().getVodCatalogService().isRefreshPending(VodTypes.Provider.ZIVE)) {

            // Zive subscription
            if (screen != null) {
              ((ViewPagerTabScreen) screen).setProgressVisible(false);
            }
            Bundle extras = new Bundle();
            extras.putString("bkurl", item.getGenre2());
            extras.putBoolean("tca_bkb_nf", true);
            getRouter().navigate("/vod/zive/subscription", extras);

            ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().markRefreshPending(VodTypes.Provider.ZIVE);
            // Returning here skips the detail navigation below.
            return;
          }
        }

        // Returns to last step
        if(SystemBarPadding.isTablet(activity)){
          // On tablets the subcategory list is reloaded under the detail; elsewhere the navigator
          // goes back to currentKey. In both cases the detail page opens afterwards.
          categoryLoader.loadCategories(
              currentCategory,
              VodCategoryPage.this
          );
        }else
          ((SFRTvApplication) app).getNavigator().navigate(currentKey);

        // Show detail
        Bundle extras = new Bundle();
        extras.putString("title", activity.getString(R.string.tv_menu_vod));
        extras.putBoolean("tca_bkb_eau", true);
        extras.putParcelable("tca_bkp_bii", item.getImageInfo());
        extras.putParcelable("item", item);
        extras.putBoolean("tca_bkb_nf", useSfrBackground);

        // The detail page receives the item and its image info, with the VOD menu string as its
        // title.
        getRouter().navigate("/vod/sfr/item", extras);
      }
    }

    @Override
    public void onError(ServiceException e) {
      // Account errors go to the menu helper with this page's permission key. Any other error
      // falls back to listing subcategories.
      if (e instanceof AccountService.AccountException) {
        getMenuHelper().handleError("/vod/tab/category", e);
      } else {
        // Default behaviour, reload original category
        categoryLoader.loadCategories(
            currentCategory,
            VodCategoryPage.this
        );
      }
    }
  };

  /**
   * Category adapter
   *
   */
  public class VodCategoryAdapter extends ContentPagerAdapter<VodCategory> {

    private String passCategoryId;

    private String passCategoryTitle;

    private int spotlightLogoResId;

    /**
     * Stores the values that createItem and the sub-tab click listener copy into each page's
     * extras.
     */
    public void setCategoryExtras(String passCategoryId, String passCategoryTitle, int spotlightLogoResId) {
      this.passCategoryId = passCategoryId;
      this.passCategoryTitle = passCategoryTitle;
      this.spotlightLogoResId = spotlightLogoResId;
    }

    /**
     * Counter incremented to define size of layout
     */
    private final AtomicInteger itemCounter = new AtomicInteger(0);

    @Override
    public String getItemTitle(VodCategory item) {
      // A null title becomes "", so a tab title is never null.
      final String title = item.getTitle();
      return title == null ? "" : title;
    }

    @Override
    public PageItem<VodCategory> createItem(final VodCategory category, final int position) {
      // A null category gives a null page.
      PageItem<VodCategory> page = null;

      if (category != null) {
        Bundle extras = new Bundle();

        // The counter is never reset, so each created page gets a new increasing number (1, 2, 3
        // and so on), even after setItems. It is stored under "tca_bki_ti" and passed to the
        // PageItem.
        int newSize = itemCounter.incrementAndGet();
        extras.putInt("tca_bki_ti", newSize);
        extras.putBoolean("tca_bkb_nf", useSfrBackground);
        extras.putBoolean("tca_bkb_dbob", true);

        // A leaf category (isLast) becomes an item list under "/vod/category/items/<id>" with
        // "category". Any other category becomes a category view under "/vod/category/espots/<id>"
        // with "parent_category" and a click listener.
        if (category.isLast()) {
          final String pageKey = "/vod/category/items/" + category.getId();
          extras.putSerializable("category", category);

          if (!TextUtils.isEmpty(passCategoryId)){
            extras.putString("pass_category_id", passCategoryId);

          }
          if(!TextUtils.isEmpty(passCategoryTitle)){
            extras.putString("pass_category_title", passCategoryTitle);

          }
          VodItemsView headerScreen = new VodItemsView(host, null);
          headerScreen.setRouter(getRouter());
          page = new PageItem<>(headerScreen, pageKey, extras, newSize, false);

        } else {
          final String pageKey = "/vod/category/espots/" + category.getId();
          extras.putSerializable("parent_category", category);

          // Non-leaf pages receive only the pass id, not the title.
          if (!TextUtils.isEmpty(passCategoryId)){
            extras.putString("pass_category_id", passCategoryId);
          }
          VodCategoryView categoryView = new VodCategoryView(host, null);
          categoryView.setRouter(getRouter());
          // The listener opens a new category tab with "bkfd" true. That page then has fullDisplay
          // set, so its onItem lists subcategories instead of opening a detail page.
          page = new PageItem<>(categoryView, pageKey, extras, newSize, false, null, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Show sub tabs
              Bundle innerExtras = new Bundle();
              innerExtras.putSerializable("category", category);

              if (!TextUtils.isEmpty(passCategoryId)){
                innerExtras.putString("pass_category_id", passCategoryId);
              }
              if(!TextUtils.isEmpty(passCategoryTitle)){
                innerExtras.putString("pass_category_title", passCategoryTitle);
              }

              // The logo colour is forwarded only when it is non-zero.
              if(spotlightLogoResId !=0) {
                innerExtras.putInt("spotlight_logo_res_id", spotlightLogoResId);
              }

              innerExtras.putBoolean("bkfd", true);
              innerExtras.putParcelable("tvptgc_bks", category.getImageInfo());
              innerExtras.putBoolean("tca_bkb_nf", useSfrBackground);
              VodCategoryPage.this.getRouter().navigate("/vod/tab/category/" + category.getId(), innerExtras);
            }
          });
        }
      }

      return page;
    }
  }


}
