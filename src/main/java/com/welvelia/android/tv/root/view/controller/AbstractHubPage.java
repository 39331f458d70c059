/*
 * Base controller for hub pages that turns a clicked shortcut into a navigation. inflateScreen
 * reads the hub section from the extras before handing off to the parent inflation. onItemClick
 * passes the clicked wrapper to openHubItem, while onEditoClick only reaches the overridable
 * onHubItemOpened hook. openHubItem builds a fresh Bundle, picks a catalog category or route from
 * the wrapper's content type and asks the router to navigate. For the video store type it first
 * loads categories through the repository built in the constructor and navigates later, from the
 * callback.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.model.ContentType;
import com.welvelia.android.tv.root.data.model.DefaultContentWrapper;
import com.welvelia.android.tv.root.data.source.VodNcSource;
import com.welvelia.android.tv.root.data.account.VodNCRepository;
import com.welvelia.android.tv.root.view.content.adapter.ShortcutAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Abstract hub page
 *
 */
public abstract class AbstractHubPage<Screen extends ViewProvider> extends BaseTvScreen<Screen> implements ShortcutAdapter.ShortcutListener {

  /**
   * Logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(AbstractHubPage.class);

  /**
   * Current section hub
   */
  protected ContentType hubSection = null;

  /**
   * Built once in the constructor and used only by the VIDEO_STORE branch of openHubItem.
   */
  protected VodNcSource vodRepository;
  /**
   * Holds the last category load started by openHubItem, so that a later video-store click can
   * cancel it.
   */
  private AsyncTask categoriesTask;

  public AbstractHubPage(ActivityHost host, Bundle extras) {
    super(host, extras);
    vodRepository = new VodNCRepository(app);
  }

  /**
   * Ui : on shortcut item selected
   *
   * @param view view handling the event
   * @param item item on which event occured
   */
  @Override
  public void onItemClick(Object item, View view) {
    // Items are assumed to be wrappers; any other type throws ClassCastException here.
    DefaultContentWrapper wrapper = (DefaultContentWrapper) item;
    // Item clicks navigate directly, unlike editorial clicks, which only reach the hook that is
    // empty in this class.
    openHubItem(wrapper, view);
  }

  /**
   * Hook on opening hub content
   *
   * @param item item opened
   * @param view view that received the click event
   */
  public void onHubItemOpened(DefaultContentWrapper item, View view) {

  }

  /**
   * Ui : on shortcut item clicked
   *
   * @param view view handling the event
   * @param item item on which event occured
   */
  @Override
  public void onEditoClick(Object item, View view) {
    DefaultContentWrapper wrapper = (DefaultContentWrapper) item;
    onHubItemOpened(wrapper, view);
  }

  /**
   * Activity hook : inflate the activity screen
   *
   * @param layoutInflater Layout inflater
   * @param contentView    Parent view of the screens
   * @param layoutId       Layout id
   * @return screen provider
   */
  @Override
  public Screen inflateScreen(LayoutInflater layoutInflater, ViewGroup contentView, String layoutId, Bundle extras) {

    // With null extras the previous section is kept. With extras, a missing key resets it to null,
    // and a value such as "NEO" becomes ContentType.NEO. A name outside the enum makes valueOf
    // throw IllegalArgumentException.
    if(extras!=null){
      if(extras.containsKey("bks_tvhca_st")){
        hubSection = ContentType.valueOf(extras.getString("bks_tvhca_st"));
      }else
        hubSection = null;
    }


    return super.inflateScreen(layoutInflater, contentView, layoutId, extras);
  }

  @Override
  public String[] requiredPermissions() {
    // Permission key that must be granted before a hub page can open.
    return new String[]{"/vod/hub"};
  }

  /**
   * Open selected shortcut item
   *
   * @param item selected shortcut
   * @param view view source
   */
  public void openHubItem(DefaultContentWrapper item, View view) {

    // Each branch starts from this bundle, so every route receives the HUB mode ordinal under
    // "bkls".
    Bundle extras = new Bundle();
    extras.putInt("bkls", BaseTvScreen.ScreenMode.HUB.ordinal());

    // Content types without a case leave the switch without navigating.
    switch (item.type) {
      // Opens the generic item list on the default category, with "bkfd" false.
      case PACK_3_VOD: {
        VodCategory category = app.getServiceProvider().getVodCatalogService().getDefaultCategory();
        extras.putSerializable("category", category);
        extras.putInt("spotlight_logo_res_id", item.getSmallLogoRes());
        extras.putBoolean("bkfd", false);
        getRouter().navigate("/vod/generic/items", extras);
        break;
      }
      case PASS_KIDS:
      case PASS_CINEMA: {
        // PASS_CINEMA uses the recent category and PASS_KIDS the purchased one. The id goes into
        // both the extras and the route, so id "42" gives "/vod/tab/category/42". A null category
        // would throw at getId().
        VodCategory category = item.type == ContentType.PASS_CINEMA ? app.getServiceProvider().getVodCatalogService().getRecentCategory() : app.getServiceProvider().getVodCatalogService().getPurchasedCategory();
        extras.putSerializable("category", category);
        extras.putInt("spotlight_logo_res_id", item.getSmallLogoRes());
        extras.putString("pass_category_id", category.getId());
        extras.putString("pass_category_title", category.getTitle());
        extras.putBoolean("bkfd", false);

        getRouter().navigate("/vod/tab/category/" + category.getId(), extras);
        break;
      }

      case CANAL_PLAY:
      case NEO:
      case VIDEO_CLUB: {
        // NEO maps to the favorite category, VIDEO_CLUB to the current one, and CANAL_PLAY to the
        // root.
        VodCategory category = item.type == ContentType.NEO ? app.getServiceProvider().getVodCatalogService().getFavoriteCategory() :
            item.type == ContentType.VIDEO_CLUB ? app.getServiceProvider().getVodCatalogService().getCurrentCategory() :
                app.getServiceProvider().getVodCatalogService().getRootCategory();
        extras.putSerializable("category", category);
        extras.putInt("spotlight_logo_res_id", item.getSmallLogoRes());

        // VIDEO_CLUB alone sets "bkfd" true and passes no pass id or title. NEO also sets
        // "tca_bkb_nf".
        if (item.type == ContentType.VIDEO_CLUB) {
          extras.putBoolean("bkfd", true);
        } else {
          extras.putString("pass_category_id", category.getId());
          extras.putString("pass_category_title", category.getTitle());
          if (item.type == ContentType.NEO) {
            extras.putBoolean("tca_bkb_nf", true);
          }
          extras.putBoolean("bkfd", false);
        }

        getRouter().navigate("/vod/tab/category/" + category.getId(), extras);
        break;
      }

      case VIDEO_CLUB_NC: {
        // Root listing: "displayRootItems" is passed as the string "0", not as a number.
        extras.putString("displayRootItems", "0");
        extras.putInt("spotlight_logo_res_id", item.getSmallLogoRes());
        getRouter().navigate("/vodnctab", extras);
        break;
      }
      case VIDEO_STORE: {
        // Cancels a load still running from an earlier video-store click before a new one starts.
        if(categoriesTask!=null){
          categoriesTask.cancel(true);
        }
        // The load starts from the root category of the category service. Navigation happens only
        // in a callback, so the break below runs before any navigation.
        categoriesTask = vodRepository.loadCategories(app.getServiceProvider().getVodNcCategoryService().getRootCategory(), new VodNcSource.VodNcCategoryCallback() {
        @Override
        public void onCategories(List<VodNCCategory> categories) {
          // The first category typed "VIDEOSTORE" wins. A non-empty list without such a category
          // navigates nowhere. getCategoryType() is assumed non-null.
          if (categories != null && categories.size() > 0) {
            for (VodNCCategory category : categories) {
              if (category.getCategoryType().equals("VIDEOSTORE")) {
                extras.putParcelable("displayCategoryItems", category);
                extras.putInt("spotlight_logo_res_id", item.getSmallLogoRes());
                getRouter().navigate("/vodnctab/" + category.getId(), extras);
                break;
              }
            }
          } else {
            // A null or empty list falls back to the same root listing as onVodNcCategoriesEmpty.
            extras.putString("displayRootItems", "0");
            extras.putInt("spotlight_logo_res_id", item.getSmallLogoRes());
            getRouter().navigate("/vodnctab", extras);
          }
        }

        @Override
        public void onVodNcCategoriesEmpty() {
          extras.putString("displayRootItems", "0");
          extras.putInt("spotlight_logo_res_id", item.getSmallLogoRes());
          getRouter().navigate("/vodnctab", extras);        }
      });
        break;
      }

      case MY_VIDEOS:
      case MY_VIDEOS_NC: {
        // Both video types share one route, titled from a string resource under "tvptdc_bkspt" and
        // passed no logo.
        extras.putString("displayRootItems", "0");
        extras.putString("tvptdc_bkspt", activity.getString(R.string.tv_menu_my_videos));
        getRouter().navigate("/content/tab", extras);
        break;
      }
    }
  }
}
