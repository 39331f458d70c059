/*
 * Shows the contents downloaded on the device in an OtgItemsScreen and opens the detail screen of
 * the one the user clicks. createScreen builds the screen once, shows the spinner, asks the
 * repository for the full list through vodItemsListener and registers contentListener, whose
 * single results are appended with addContent. Clicks from the screen reach clickListener, which
 * routes by the concrete content class. onTitleChanged unbinds and drops the screen and
 * unregisters contentListener; every callback checks screen for null, so answers arriving after
 * that change nothing.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.exoplayer.otg.ExoPlayerOtgContent;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.nmp.otg.provider.NmpOtgContent;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.OtgContentSource;
import com.welvelia.android.tv.root.data.account.OtgRepositoryImpl;
import com.welvelia.android.tv.root.view.content.adapter.OtgContentAdapter2;
import com.welvelia.android.tv.root.view.screen.OtgItemsScreen;
import com.welvelia.android.tv.service.OtgService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controlleur de l'ecran des items de Vod telecharges
 */

public class VodDownloadController extends BaseTvScreen {

    private static final Logger logger = LoggerFactory.getLogger(VodDownloadController.class);

    /**
     * Built in the constructor from the application; createScreen uses it to list and register,
     * and onTitleChanged uses it to unregister.
     */
    private OtgContentSource repository;

    /**
     * Ecoute des evenement du repository de download.
     */
    private OtgService.OtgCallback<OTGContent> contentListener = new OtgService.OtgCallback<OTGContent>(true) {
        @Override
        public void onResult(final OTGContent result) {
            // screen is null once onTitleChanged has run, so a result arriving then is dropped.
            if (screen != null) {
                ((OtgItemsScreen) screen).addContent(result);
            }
        }
    };

    /**
     * Ecoute des evenements
     */
    OtgContentSource.OtgContentListCallback vodItemsListener = new OtgContentSource.OtgContentListCallback() {
        @Override
        public void onContents(final List<OTGContent> items) {
            if (screen != null) {
                ((OtgItemsScreen) screen).setProgressVisible(false);
                // A null list and an empty list both end on the no-item message instead of a grid.
                if (items != null && items.size() > 0) {
                    ((OtgItemsScreen) screen).showContent(items, clickListener);
                } else {
                    ((OtgItemsScreen) screen).setMessage(activity.getResources().getString(R.string.tv_vod_no_item));
                }
            }
        }

        @Override
        public void onError(final Exception ex) {
            // Errors are logged, hide the spinner and show the no-item message.
            logger.error("Unable to list downloaded contents", ex);
            if (screen != null) {
                ((OtgItemsScreen) screen).setProgressVisible(false);
                ((OtgItemsScreen) screen).setMessage(activity.getResources().getString(R.string.tv_vod_no_item));
            }
        }
    };

    OtgContentAdapter2.OnContentSelectedListener clickListener = new OtgContentAdapter2.OnContentSelectedListener() {

        /**
         * Click sur un << item >> d'une grille telechargee par l'application
         * @param content
         */
        @Override
        public void onContentSelected(final OTGContent content) {
            // Only these two content classes open a detail screen; a click on any other OTGContent
            // does nothing.
            if (content instanceof ExoPlayerOtgContent) {
                final SFRVodItem item = ((ExoPlayerOtgContent) content).getVodItem();
                final Bundle b = new Bundle();
                b.putBoolean("tca_bkb_eau", true);
                b.putParcelable("tca_bkp_bii", item.getImageInfo());
                b.putParcelable("otg_item", item);
                // True only for the ZIVE catalog; getCatalog() is dereferenced, so the item must
                // have a catalog.
                b.putBoolean("tca_bkb_nf", item.getCatalog().equals(VodTypes.Provider.ZIVE));
                b.putString("title", activity.getResources().getString(R.string.my_videos_download));
                // Downloaded VOD items and downloaded NC items open different detail routes, each
                // with the title of the downloads list.
                getRouter().navigate("/vod/sfr/item", b);

            } else if (content instanceof NmpOtgContent) {
                final NmpOtgContent otgContent = (NmpOtgContent) content;
                final Bundle b = new Bundle();
                b.putBoolean("tca_bkb_eau", true);
                b.putParcelable("tca_bkp_bii", otgContent.getContent().getImageInfo());
                b.putParcelable("item", otgContent.getContent());
                b.putString("title", activity.getResources().getString(R.string.my_videos_download));
                getRouter().navigate("/vod/nc/item", b);
            }
        }
    };

    @Override
    public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup parent, final String title, final Bundle options) {
        return createScreen(inflater, parent, title, options);
    }


    public VodDownloadController(final ActivityHost activity, final Bundle options) {
        super(activity, options);
        repository = new OtgRepositoryImpl((SFRTvApplication) app);
    }

    public OtgItemsScreen createScreen(final LayoutInflater inflater, final ViewGroup parent, final String title, final Bundle options) {
        // The screen is reused when already built, but the spinner is shown and the list requested
        // again on every call.
        if (screen == null) {
            screen = new OtgItemsScreen(inflater, parent, activity);
            ((OtgItemsScreen) screen).setStatusFlags(false, false, false);
        }
        if (screen != null) {
            ((OtgItemsScreen) screen).setProgressVisible(true);
        }
        repository.listContents(vodItemsListener);
        // Registered on every call; the matching unregister is in onTitleChanged.
        repository.registerCallback(contentListener);

        return (OtgItemsScreen) screen;
    }

    @Override
    protected void applyDefaultBackground() {

    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/vod/download/items"};
    }

    @Override
    public void onTitleChanged(final String title) {
        super.onTitleChanged(title);
        if (screen != null) {
            ((OtgItemsScreen) screen).unbind();
            // Nulling screen turns the pending callbacks into no-ops and makes the next
            // createScreen build a fresh screen.
            screen = null;
        }
        repository.unregisterCallback(contentListener);
    }
}
