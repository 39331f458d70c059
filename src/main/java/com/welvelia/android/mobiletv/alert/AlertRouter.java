/*
 * Turns an alert URI into in-app navigation. handleUri accepts only URIs whose host is "alert",
 * reads the first path segment as an AlertType label and keeps the remaining segments as
 * arguments. It then either navigates at once through the application data bus or starts a
 * background lookup (EPG program, replay category, VOD category or item, channel, TV option) whose
 * result picks the target screen. Each lookup runs doInBackground on Executors2.defaultExecutor
 * and keeps any failure in a field of its task instead of throwing. Back on the UI thread it
 * dismisses the loading dialog and opens either the detail screen or a fallback hub route. The
 * segments and source fields are overwritten by every handleUri call, and source is read later by
 * the cancel listener.
 */
package com.welvelia.android.mobiletv.alert;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.welvelia.android.common.AppDialog;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.executor.Executors2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AlertRouter {

    /**
     * LOG
     */
    private static final Logger log = LoggerFactory.getLogger(AlertRouter.class);


    /**
     * AlertType
     */
    public enum AlertType {
        /**
         * Each label is also the first path segment of an alert URI, for example "/epg/..."
         * resolves to EPG; matching in fromLabel ignores case, so "EPG" and "Epg" work too.
         */
        NEWS("news"), EPG("epg"), CATCHUP("catchup"), VOD("vod"), OFFER("offer"), MEDIAPLAYER("mediaplayer");

        /**
         * String label
         */
        private String label;

        AlertType(final String pLabel) {
            label = pLabel;
        }

        /**
         * @param pLabel
         *            of type
         * @return type
         */
        static AlertType fromLabel(final String pLabel) {
            // Linear scan over values(); the first label equal to pLabel ignoring case wins. A
            // null or unknown label matches nothing and falls through to the exception.
            final AlertType[] allTypes = values();
            for (int i = 0; i < allTypes.length; i++) {
                if (allTypes[i].label.equalsIgnoreCase(pLabel)) {
                    return allTypes[i];
                }
            }

            // handleUri catches this exception and then treats the whole URI path as a route, so
            // an unknown label is never a hard failure for the caller.
            throw new IllegalArgumentException("Unable to resolve " + pLabel);
        }

    };

    /**
     * Prepared once by setupDialog; it is null when the constructor receives null, which is why
     * every use goes through the null check in dismissDialog.
     */
    private final AppDialog loadingDialog;
    private final SFRTVApplication app;

    /**
     * Path segments after the type label, for example ["zive", "123"] for "/vod/zive/123";
     * replaced on each handleUri call that gets past the host and length checks.
     */
    private String[] segments;
    /**
     * Source passed to the last handleUri call; the cancel listener also navigates to "/news" only
     * while this is null.
     */
    private String source;

    /**
     * Construct AlertRouter
     * 
     * @param pLoadingDialog
     *            dialog
     * @param pMobileTV
     *            activity
     * @param pApp
     *            app
     */
    public AlertRouter(final AppDialog pLoadingDialog, final MobileTV pMobileTV, final SFRTVApplication pApp) {
        // clickListener is a field initializer, so it is already assigned when setupDialog hands
        // it to the dialog, even though app is assigned on the next line; the listener body reads
        // app only when the button is clicked.
        loadingDialog = setupDialog(pLoadingDialog);
        app = pApp;
    }

    /**
     * Initialisation du dialog
     * 
     * @param pLoadingDialog
     *            dialog
     * @return dialog
     */
    private AppDialog setupDialog(final AppDialog pLoadingDialog) {
        // Returns null when no dialog is given, leaving the router to work without any loading
        // dialog.
        AppDialog dialog = null;
        if (pLoadingDialog != null) {
            dialog = pLoadingDialog;
            // The dialog cannot be cancelled by the usual cancel gesture; the only way out is the
            // positive button, labelled with the cancel string and wired to clickListener.
            dialog.setCancelable(false);
            dialog.setMessageRes(0);
            dialog.setTitle(R.string.generic_loading);
            dialog.setNegativeButtonRes(0);
            // The progress indicator is turned on only for a MessageProgressDialog; other
            // AppDialog types keep their own content.
            if (dialog instanceof MessageProgressDialog) {
                ((MessageProgressDialog) dialog).showProgress();
            }
            dialog.setNegativeButton(0, null);
            dialog.setPositiveButton(R.string.theme_btn_cancel, clickListener);
        }

        return dialog;
    }

    /**
     * Fermer le dialog
     */
    private void dismissDialog() {
        // Called at the start of every show step of the background tasks, on both the success path
        // and the fallback path, so the dialog is dismissed whatever the lookup returns.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * @param pData
     *            alert data
     * @param pSource
     *            source
     * @param pEnded
     *            flag added to the push click report
     * @return true if the data is handled
     */
    public boolean handleUri(final Uri pData, final String pSource, final boolean pEnded) {
        // Stays false unless the URI host is "alert" and the path has a type label; past that
        // point the method returns true except for OFFER with two segments whose first word is
        // neither "channel" nor "tvoption".
        boolean result = false;
        source = pSource;

        // The host comparison ignores case; a null URI or any other host returns false without
        // touching segments, although source has already been replaced.
        if (pData != null && "alert".equalsIgnoreCase(pData.getHost())) {
            final String path = pData.getPath();

            // The path starts with "/", so split yields an empty first element: "/vod/zive/123"
            // gives ["", "vod", "zive", "123"]. A path of just "/" splits to an empty array,
            // because trailing empty strings are dropped, and is rejected by the length check.
            final String[] pathSegments = path.split("/");
            if (pathSegments.length >= 2) {
                final String typeLabel = pathSegments[1];

                // Drops the empty leading element and the type label: 4 split elements give 2
                // segments, and "/news" (2 elements) gives an empty array.
                segments = new String[pathSegments.length - 2];
                System.arraycopy(pathSegments, 2, segments, 0, segments.length);

                try {
                    final AlertType type = AlertType.fromLabel(typeLabel);

                    switch (type) {
                    case NEWS:
                        // NEWS ignores any extra segments and continues to the push-click report
                        // below.
                        navigateTo("/news");
                        break;

                    case EPG:
                        // EPG needs exactly two segments, the channel id and then the program id;
                        // any other count opens the guide. Returning here skips the push-click
                        // report, which only NEWS, MEDIAPLAYER and unknown labels reach.
                        switch (segments.length) {
                        case 2:
                            openEpgProgram(segments[0], segments[1]);
                            return true;

                        default:
                            navigateTo("/guide");
                            return true;
                        }

                    case CATCHUP:
                        // CATCHUP with exactly one segment treats it as a replay category id; any
                        // other count opens the replay hub.
                        switch (segments.length) {
                        case 1:
                            openReplayCategory(segments[0]);
                            return true;

                        default:
                            navigateTo("/replay/hub");
                            return true;
                        }

                    case VOD:
                        // VOD with one segment is a category key name, with two a key name plus an
                        // item id, for example "/vod/canalplay/42" opens item "42" of CANALPLAY;
                        // other counts open the VOD hub.
                        switch (segments.length) {
                        case 1:
                            openVodCategory(segments[0]);
                            return true;

                        case 2:
                            openVodItem(segments[0], segments[1]);
                            return true;

                        default:
                            navigateTo("/vod/hub");
                            return true;
                        }

                    case OFFER:
                        // OFFER with two segments uses the first word, compared ignoring case, to
                        // choose a channel lookup by EPG id or a TV option lookup by id.
                        switch (segments.length) {
                        case 2:
                            if (segments[0].equalsIgnoreCase("channel")) {
                                openChannel(segments[1]);
                                return true;
                            } else if (segments[0].equalsIgnoreCase("tvoption")) {
                                openTvOption(segments[1]);
                                return true;
                            }
                            // Any other first word returns false with no navigation and no report.
                            return result;

                        default:
                            navigateTo("/option");
                            return true;
                        }

                    case MEDIAPLAYER:
                        // Builds the same single-flag bundle that navigateTo builds, so this has
                        // the same effect as navigateTo("/mediaplayer").
                        final Bundle mpBundle = new Bundle();
                        mpBundle.putBoolean("BZS.SA", true);
                        openScreen("/mediaplayer", mpBundle);
                        break;
                    default:
                        return result;
                    }
                } catch (IllegalArgumentException e) {
                    // An unknown type label makes the full URI path the route, for example
                    // "/settings/x" is passed to the data bus unchanged.
                    navigateTo(path);
                }

                // The report message is the raw path followed by pEnded, for example "/news true".
                app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_PUSH_CLICK).setMessage(path + " " + pEnded).build());

                result = true;
            }
        }

        return result;
    }

    /**
     * Naviguer vers la page demandee
     * @param pPath path
     */
    private void navigateTo(final String pPath) {
        // Every navigation from this class puts the boolean flag "BZS.SA" set to true; paths that
        // need more extras build their own bundle with the same flag and call openScreen directly.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("BZS.SA", true);

        openScreen(pPath, bundle);
    }

    /**
     * @param pPath
     *            path
     * @param pBundle
     *            params
     */
    private void openScreen(final String pPath, final Bundle pBundle) {
        // All navigation goes through the data bus of the application, which resolves the route
        // string and receives the bundle as its parameters.
        app.getDataBus().navigate(pPath, pBundle);
    }

    /**
     * @param pChannelId
     *            channel id
     * @param pProgramId
     *            program id
     */
    private void openEpgProgram(final String pChannelId, final String pProgramId) {
        // Looks up the program by program id alone on the executor thread; onPostExecute runs on
        // the UI thread and hands the result to showProgram.
        new AsyncTask<Void, Void, SFREpgProgram>() {
            // Written in doInBackground and read in showProgram; AsyncTask runs onPostExecute
            // after doInBackground has returned, so the value is set before it is read.
            ServiceException error = null;

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(final SFREpgProgram pProgram) {
                showProgram(pProgram);
            }

            @Override
            protected SFREpgProgram doInBackground(final Void... pParams) {
                SFREpgProgram result = null;

                try {
                    // A ServiceException is kept rather than rethrown so that onPostExecute still
                    // runs and can fall back to the guide.
                    result = app.getServiceProvider().getEpgService()
                                .findProgram(SFREpgProgram.IdType.PROGRAM_ID, pProgramId);
                } catch (ServiceException e) {
                    error = e;
                }

                return result;
            }
            /**
             * @param pProgram
             *            pProgram
             */
            protected void showProgram(final SFREpgProgram pProgram) {
                dismissDialog();

                // Both a non-null program and no stored error are required; otherwise the user
                // lands on the guide instead of the program page.
                if (pProgram != null && error == null) {
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);
                    bundle.putParcelable("program", pProgram);
                    bundle.putBoolean("fromAlert", true);
                    // The program's image info is passed next to the program itself under its own
                    // key.
                    bundle.putParcelable("tca_bkp_bii", pProgram.getImageInfo());

                    openScreen("/guide/program", bundle);
                } else {
                    navigateTo("/guide");
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * @param pCategoryId
     *            category id
     */
    private void openReplayCategory(final String pCategoryId) {
        // Same pattern as openEpgProgram: the replay service lookup runs in the background and
        // showCategory chooses the screen on the UI thread.
        new AsyncTask<Void, Void, SFRReplayCategory>() {
            ServiceException error = null;

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(final SFRReplayCategory pCategory) {
                showCategory(pCategory);
            }

            @Override
            protected SFRReplayCategory doInBackground(final Void... pParams) {
                SFRReplayCategory result = null;

                try {
                    result = app.getServiceProvider().getReplayService().findReplayCategory(pCategoryId);
                } catch (ServiceException e) {
                    error = e;
                }

                return result;
            }
            /**
             * @param pCategory
             *            category
             */
            protected void showCategory(final SFRReplayCategory pCategory) {
                dismissDialog();

                // A missing category or a ServiceException sends the user to the replay hub.
                if (pCategory != null && error == null) {
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);
                    bundle.putParcelable("category", pCategory);

                    openScreen("/replay/tab/category", bundle);
                } else {
                    navigateTo("/replay/hub");
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }
    
    /**
     * Checks that the VOD key name is available for the user's offer.
     * 
     * @param pKeyName
     *            VOD key name
     * @throws ServiceException
     *             if the key name is not compatible with the offer
     */
    private void checkKeyCompatible(VodTypes.VodCategory pKeyName) throws ServiceException {
        // The user's offer type selects which VOD key names are allowed; a key outside the allowed
        // set throws a ServiceException with badMethodParameters naming both values, which the VOD
        // tasks catch and turn into a fallback. For example BOX_2P_SFR with CLUBVIDEO throws.
        ServiceProvider.OfferType userOffer = this.app.getServiceProvider().getOfferType();
        switch (userOffer) {
            case BOX_FTTB_RED_FIBRE_SFR:
                switch (pKeyName) {
                    case NEO:
                    case ZIVE:
                    case CANALPLAY:
                        break;
                    default:
                        throw new ServiceException(ServiceException.badMethodParameters, "Keyname "
                                    + pKeyName + " is not compatible with user "
                                    + ServiceProvider.OfferType.class.getSimpleName() + " "
                                    + userOffer.name());
                }
                break;
            // These three offer types share the widest allowed set, seven key names; they are the
            // only offers here that accept CLUBVIDEO, PASS_KIDS, PASS_CINEMA and PACK_3_VOD.
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_2P_STARBUCK_SFR:
                switch (pKeyName) {
                    case NEO:
                    case ZIVE:
                    case CLUBVIDEO:
                    case CANALPLAY:
                    case PASS_KIDS:
                    case PASS_CINEMA:
                    case PACK_3_VOD:
                        break;
                    default:
                        throw new ServiceException(ServiceException.badMethodParameters, "Keyname "
                                    + pKeyName + " is not compatible with user "
                                    + ServiceProvider.OfferType.class.getSimpleName() + " "
                                    + userOffer.name());
                }
                break;
            case BOX_2P_SFR:
                switch (pKeyName) {
                    case NEO:
                    case ZIVE:
                    case CANALPLAY:
                        break;
                    default:
                        throw new ServiceException(ServiceException.badMethodParameters, "Keyname "
                                + pKeyName + " is not compatible with user "
                                + ServiceProvider.OfferType.class.getSimpleName() + " "
                                + userOffer.name());
                }
                break;
            // Any offer type not listed above allows NEO, ZIVE, CANALPLAY, VIDEOCLUB and
            // VIDEOSTORE.
            default:
                switch (pKeyName) {
                    case NEO:
                    case ZIVE:
                    case CANALPLAY:
                    case VIDEOCLUB:
                    case VIDEOSTORE:
                        break;
                    default:
                        throw new ServiceException(ServiceException.badMethodParameters, "Keyname "
                                    + pKeyName + " is not compatible with user "
                                    + ServiceProvider.OfferType.class.getSimpleName() + " "
                                    + userOffer.name());
                }
                break;
        }

    }

    /**
     * @param pKeyName
     *            category key name
     */
    private void openVodCategory(final String pKeyName) {
        // Only the label resolution and the offer check run in the background; the catalog calls
        // that pick the target category run later in showCategory on the UI thread.
        new AsyncTask<Void, Void, VodTypes.VodCategory>() {
            Exception error = null;

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(final VodTypes.VodCategory pCategory) {
                showCategory(pCategory);
            }

            @Override
            protected VodTypes.VodCategory doInBackground(final Void... pParams) {
                VodTypes.VodCategory result = null;
                try {
                    // result is set before the offer check, so it can be non-null when
                    // checkKeyCompatible throws; showCategory therefore tests error as well as the
                    // value.
                    result = VodTypes.VodCategory.fromLabel(pKeyName);
                    checkKeyCompatible(result);
                    
                    switch (result) {
                    case VIDEOCLUB:
                    case VIDEOSTORE:
                        
                        break;

                    default:
                        break;
                    }

                } catch (IllegalArgumentException e) {
                    error = e;
                } catch (ServiceException e) {
                    error = e;
                }

                return result;
            }
            /**
             * @param pCat
             *            category
             */
            protected void showCategory(final VodTypes.VodCategory pCat) {
                dismissDialog();

                // A failed resolution or an incompatible key sends the user to the VOD hub.
                if (pCat != null && error == null) {
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);

                    // Each key name picks a catalog category and a spotlight logo; most cases
                    // route to "/vod/tab/category/" followed by the category id and pass the id
                    // and title as extras.
                    switch (pCat) {
                    case NEO:
                    case ZIVE:
                        // Each key name maps to a fixed category from the VOD catalog service.
                        // The category id is used in the route, for example "/vod/tab/category/" +
                        // id.
                        final VodCategory zive = app.getServiceProvider().getVodCatalogService().getFavoriteCategory();
                        bundle.putSerializable("category", zive);
                        bundle.putBoolean("tca_bkb_nf", true);
                        bundle.putInt("spotlight_logo_res_id", R.drawable.zive_devient_sfr_play_h);
                        bundle.putString("pass_category_id", zive.getId());
                        bundle.putString("pass_category_title", zive.getTitle());
                        openScreen("/vod/tab/category/" + zive.getId(), bundle);
                        break;

                    // CANALPLAY uses the catalog's root category with its own logo.
                    case CANALPLAY:
                        final VodCategory canalPlay =
                                    app.getServiceProvider().getVodCatalogService().getRootCategory();
                        bundle.putSerializable("category", canalPlay);
                        bundle.putInt("spotlight_logo_res_id", R.drawable.vod_canal_play);
                        bundle.putString("pass_category_id", canalPlay.getId());
                        bundle.putString("pass_category_title", canalPlay.getTitle());
                        openScreen("/vod/tab/category/" + canalPlay.getId(), bundle);
                        break;

                    // CLUBVIDEO sets the "bkfd" flag and passes no pass category id or title.
                    case CLUBVIDEO:
                        final VodCategory clubvideo =
                                    app.getServiceProvider().getVodCatalogService().getCurrentCategory();
                        bundle.putSerializable("category", clubvideo);
                        bundle.putInt("spotlight_logo_res_id", R.drawable.clubvideo_logo_white);
                        bundle.putBoolean("bkfd", true);
                        openScreen("/vod/tab/category/" + clubvideo.getId(), bundle);
                        break;

                    case PASS_KIDS:
                        final VodCategory sfrPassKids =
                                    app.getServiceProvider().getVodCatalogService().getPurchasedCategory();
                        bundle.putSerializable("category", sfrPassKids);
                        bundle.putInt("spotlight_logo_res_id", R.drawable.vod_pass_kids);
                        bundle.putString("pass_category_id", sfrPassKids.getId());
                        bundle.putString("pass_category_title", sfrPassKids.getTitle());
                        openScreen("/vod/tab/category/" + sfrPassKids.getId(), bundle);
                        break;

                    case PASS_CINEMA:
                        final VodCategory sfrPassCinema =
                                    app.getServiceProvider().getVodCatalogService().getRecentCategory();
                        bundle.putSerializable("category", sfrPassCinema);
                        bundle.putInt("spotlight_logo_res_id", R.drawable.vod_pass_cinema);
                        bundle.putString("pass_category_id", sfrPassCinema.getId());
                        bundle.putString("pass_category_title", sfrPassCinema.getTitle());
                        openScreen("/vod/tab/category/" + sfrPassCinema.getId(), bundle);
                        break;

                    // PACK_3_VOD opens the generic items screen with only the category, and no
                    // logo or pass extras.
                    case PACK_3_VOD:
                        final VodCategory sfrPack =
                                    app.getServiceProvider().getVodCatalogService().getDefaultCategory();
                        bundle.putSerializable("category", sfrPack);
                        openScreen("/vod/generic/items", bundle);
                        break;

                    // Navigate to NC categories
                    case VIDEOCLUB:
                        // VIDEOCLUB opens the NC tab with "displayRootItems" passed as the string
                        // "0" rather than as a number.
                        bundle.putInt("spotlight_logo_res_id", R.drawable.nc_videoclub_white);
                        bundle.putString("displayRootItems", "0");
                        openScreen("/vodnctab", bundle);
                        break;

                    case VIDEOSTORE:
                        // Navigates to the VOD hub first and then opens the NC tab, so two
                        // navigations are sent in that order.
                        navigateTo("/vod/hub");
                        bundle.putInt("spotlight_logo_res_id", R.drawable.nc_videoclub_white);
                        bundle.putString("displayRootItems", "0");
                        openScreen("/vodnctab", bundle);
                        break;

                    default:
                        // Any other key that passed the offer check falls back to the VOD hub.
                        navigateTo("/vod/hub");
                        break;
                    }
                } else {
                    navigateTo("/vod/hub");
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * @param pKeyName
     *            category key name
     * @param pItemId
     *            item id
     */
    private void openVodItem(final String pKeyName, final String pItemId) {
        // Resolves the key name and checks it against the offer, then fetches the item on the
        // executor thread; the key name also picks the catalog provider used for the lookup.
        new AsyncTask<Void, Void, SFRContent>() {
            VodTypes.VodCategory category;
            Exception error = null;

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(final SFRContent pContent) {
                showContent(pContent);
            }

            @Override
            protected SFRContent doInBackground(final Void... pParams) {
                SFRContent result = null;

                try {
                    category = VodTypes.VodCategory.fromLabel(pKeyName);
                    checkKeyCompatible(category);

                    switch (category) {
                    case NEO:
                    case ZIVE:
                        // NEO and ZIVE both read from the ZIVE provider, CANALPLAY from CANALPLAY,
                        // and the four SFR-based key names below from SFR.
                        result = app.getServiceProvider().getVodCatalogService().getVodItem(pItemId,
                                    VodTypes.Provider.ZIVE);
                        break;

                    case CANALPLAY:
                        result =
                                    app.getServiceProvider().getVodCatalogService().getVodItem(pItemId,
                                                VodTypes.Provider.CANALPLAY);
                        break;

                    case CLUBVIDEO:
                        result = app.getServiceProvider().getVodCatalogService().getVodItem(pItemId,
                                    VodTypes.Provider.SFR);
                        break;

                    case PASS_KIDS:
                        result = app.getServiceProvider().getVodCatalogService().getVodItem(pItemId,
                                    VodTypes.Provider.SFR);
                        break;

                    case PASS_CINEMA:
                        result = app.getServiceProvider().getVodCatalogService().getVodItem(pItemId,
                                    VodTypes.Provider.SFR);
                        break;

                    case PACK_3_VOD:
                        result = app.getServiceProvider().getVodCatalogService().getVodItem(pItemId,
                                    VodTypes.Provider.SFR);
                        break;
                        
                    case VIDEOCLUB:
                    case VIDEOSTORE:
                        // NC items are fetched through the NC category service from an item built
                        // with only the id set.
                        final VodNCItem item = VodNCItem.newBuilder().setId(pItemId).build();
                        result = app.getServiceProvider().getVodNcCategoryService().getContentForItem(item);
                        break;

                    default:
                        break;
                    }

                } catch (IllegalArgumentException e) {
                    error = e;
                } catch (ServiceException e) {
                    error = e;
                }

                return result;
            }
            /**
             * @param pContent
             *            content
             */
            protected void showContent(final SFRContent pContent) {
                dismissDialog();

                // The type of the fetched content picks the screen; a failure or an unexpected
                // type falls back to openVodCategory with the same key name, which starts its own
                // task and may in turn fall back to the VOD hub.
                if (pContent != null && error == null) {
                    if (pContent instanceof SFRVodItem) {
                        final SFRVodItem item = (SFRVodItem) pContent;
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("BZS.SA", true);
                        bundle.putParcelable("item", item);
                        bundle.putBoolean("tca_bkb_eau", true);
                        bundle.putString("title", app.getResources().getString(R.string.app_name));
                        // ZIVE catalog items get the "tca_bkb_nf" flag instead of the image info
                        // extra that other catalogs receive.
                        if (((SFRVodItem) pContent).getCatalog().equals(VodTypes.Provider.ZIVE)) {
                            bundle.putBoolean("tca_bkb_nf", true);
                        } else {
                            bundle.putParcelable("tca_bkp_bii", item.getImageInfo());
                        }

                        openScreen("/vod/sfr/item", bundle);
                    } else if (pContent instanceof VodNCItem) {
                        final VodNCItem item = (VodNCItem) pContent;
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("BZS.SA", true);
                        bundle.putParcelable("item", item);
                        bundle.putBoolean("tca_bkb_eau", true);
                        bundle.putString("title", app.getResources().getString(R.string.app_name));
                        bundle.putParcelable("tca_bkp_bii", item.getImageInfo());

                        openScreen("/vod/nc/item", bundle);
                    } else {
                        openVodCategory(pKeyName);
                    }
                } else {
                    openVodCategory(pKeyName);
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * @param pEpgId
     *            channel epg id
     */
    private void openChannel(final String pEpgId) {
        // Finds the channel by EPG id, then asks the channel service for its availability; an
        // available channel opens live playback and any other availability opens the option page
        // for that channel.
        new AsyncTask<Void, Void, SFRChannel>() {
            ServiceException error = null;
            ChannelService2.ChannelAvailability chAvailability = null;
            
            @Override
            protected void onPostExecute(final SFRChannel pChannel) {
                showChannel(pChannel);
            }

            @Override
            protected SFRChannel doInBackground(final Void... pParams) {
                SFRChannel result = null;

                try {
                    final ChannelService2 service = app.getServiceProvider().getChannelService();
                    result = service.findChannel(SFRChannel.ChannelKey.CHANNEL_EPG_ID, pEpgId);
                    // Availability is requested only after findChannel returns, so a
                    // ServiceException from either call leaves error set and leads to the
                    // "/option" fallback.
                    chAvailability = service.getAvailability(result);
                } catch (ServiceException e) {
                    error = e;
                }

                return result;
            }
            /**
             * @param pChannel
             *            channel
             */
            @SuppressWarnings("null")
            protected void showChannel(final SFRChannel pChannel) {
                dismissDialog();

                if (pChannel != null && error == null) {
                    // AVAILABLE passes only the channel id to "/live"; every other value passes
                    // the whole channel object to "/option/item".
                    switch (chAvailability) {
                    case AVAILABLE:
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("BZS.SA", true);
                        bundle.putString("channelId", pChannel.getId());
                        openScreen("/live", bundle);
                        break;

                    default:
                        final Bundle obundle = new Bundle();
                        obundle.putBoolean("BZS.SA", true);
                        obundle.putParcelable("channel", pChannel);
                        openScreen("/option/item", obundle);
                        break;
                    }
                } else {
                    navigateTo("/option");
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * @param pKeyName
     *            option key name
     */
    private void openTvOption(final String pKeyName) {
        new AsyncTask<Void, Void, SFRTvOption>() {
            ServiceException error = null;

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(final SFRTvOption pOption) {
                showOption(pOption);
            }

            @Override
            protected SFRTvOption doInBackground(final Void... pParams) {
                SFRTvOption result = null;
                try {
                    // Only FIXE options are listed; the loop keeps the first option whose id
                    // equals pKeyName ignoring case, and no match leaves result null.
                    final Iterable<SFRTvOption> options =
                                app.getServiceProvider().getChannelService().listTvOptions(ServiceInfo2.Kind.FIXE);

                    for (final SFRTvOption option : options) {
                        if (option.getId().equalsIgnoreCase(pKeyName)) {
                            result = option;
                            break;
                        }
                    }

                } catch (ServiceException e) {
                    error = e;
                }

                return result;
            }
            /**
             * @param pOption
             *            option
             */
            protected void showOption(final SFRTvOption pOption) {
                dismissDialog();

                // An unknown option id or a ServiceException sends the user to the general option
                // screen.
                if (pOption != null && error == null) {
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);
                    bundle.putParcelable("option", pOption);

                    openScreen("/option/item", bundle);
                } else {
                    navigateTo("/option");
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Cancel button listener of the loading dialog
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // With no recorded source, cancelling also navigates to news; the dialog is dismissed
            // in both cases.
            if (source == null) {
                app.getDataBus().navigate("/news");
            }
            dismissDialog();
        }
    };

}
