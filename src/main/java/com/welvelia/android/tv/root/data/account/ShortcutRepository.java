/*
 * Builds shortcut lists and content lists for the current offer type and hands them to an
 * EventDispatcher through ConnectionTasks run by the application's task executor. Each public
 * loader wraps one builder. The task's execute stores the builder's return value in the inherited
 * result field and returns true. The offer type, the VOD feature flag and the program details
 * decide which ContentType entries appear. The VOD and NC builders call the TV service only when
 * preloading is off; otherwise they wrap a null item.
 */
package com.welvelia.android.tv.root.data.account;

import android.text.TextUtils;

import com.welvelia.android.imageloader.AbstractImageLoader;
import com.welvelia.android.errors.CodedException;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.model.ContentType;
import com.welvelia.android.tv.root.data.model.DefaultContentWrapper;
import com.welvelia.android.tv.root.data.model.StreamContent;
import com.welvelia.android.tv.root.data.source.EventDispatcher;
import com.welvelia.android.tv.root.data.task.ConnectionTask;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.TvService;
import com.welvelia.android.theme.helper.SystemBarPadding;

import java.util.ArrayList;
import java.util.List;

public class ShortcutRepository {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ShortcutRepository.class);

    /**
     * Provides the service provider, the task executor and resources; set once in the constructor.
     */
    private final SFRTvApplication app;

    public ShortcutRepository(final SFRTvApplication app) {
        this.app = app;
    }

    /**
     * Resolves one shortcut with preloading off, so the matching TV service lookup runs inside the
     * task. A ServiceException in that lookup yields a wrapper with a null item rather than a
     * failed task.
     */
    public void loadShortcut(final ContentType type, final int connectivity, final EventDispatcher<Object> callback, final Object... callbackArgs) {
        app.getTaskExecutor().execute(new ConnectionTask<Object>(callback, callbackArgs) {

            @Override
            public boolean execute() throws ServiceException {
                result = ShortcutRepository.this.resolveShortcut(type, false);
                return true;
            }
        }, connectivity, 1);
    }

    /**
     * Loads the shortcuts matching the current platform.
     */
    public void loadShortcuts(final int connectivity, final EventDispatcher<Object> callback, final Object... callbackArgs) {
        app.getTaskExecutor().execute(new ConnectionTask<Object>(callback, callbackArgs) {

            @Override
            public boolean execute() throws CodedException {
                result = buildShortcuts();
                return true;
            }
        }, connectivity, 2);
    }

    /**
     * Every entry here is built with preloadShortcuts true, so no TV service call is made and each
     * wrapper carries only its ContentType and a null item. Entries appear in the order added for
     * each offer type; for example, BOX_2P_SFR yields NEO, CANAL_PLAY, MY_VIDEOS. The first case
     * group gets seven VOD shortcuts, while the default case mixes VOD and NC wrappers.
     */
    protected ArrayList<DefaultContentWrapper> buildShortcuts() {
        ArrayList<DefaultContentWrapper> shortcuts = new ArrayList<DefaultContentWrapper>();

        switch (app.getServiceProvider().getOfferType()) {
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_2P_STARBUCK_SFR:
                shortcuts.add(buildVodShortcut(ContentType.NEO, true));
                shortcuts.add(buildVodShortcut(ContentType.VIDEO_CLUB, true));
                shortcuts.add(buildVodShortcut(ContentType.CANAL_PLAY, true));
                shortcuts.add(buildVodShortcut(ContentType.PASS_KIDS, true));
                shortcuts.add(buildVodShortcut(ContentType.PASS_CINEMA, true));
                shortcuts.add(buildVodShortcut(ContentType.PACK_3_VOD, true));
                shortcuts.add(buildVodShortcut(ContentType.MY_VIDEOS, true));
                break;

            case BOX_FTTB_RED_FIBRE_SFR:
                shortcuts.add(buildVodShortcut(ContentType.NEO, true));

                AppContext.ProgramDetails2 fibreDetails = app.getServiceProvider().getAppContext().getProgramDetails();
                // cplayTs is in seconds. Multiplying by 1000L compares it with
                // currentTimeMillis in long arithmetic; for example, 3,000,000 s becomes
                // 3,000,000,000 ms, beyond the int range. Missing or expired program details hide
                // Canal Play.
                if (fibreDetails != null && fibreDetails.cplayTs * 1000L > System.currentTimeMillis()) {
                    shortcuts.add(buildVodShortcut(ContentType.CANAL_PLAY, true));
                }

                shortcuts.add(buildVodShortcut(ContentType.MY_VIDEOS, true));
                break;

            case BOX_2P_SFR:
                shortcuts.add(buildVodShortcut(ContentType.NEO, true));

                shortcuts.add(buildVodShortcut(ContentType.CANAL_PLAY, true));

                shortcuts.add(buildVodShortcut(ContentType.MY_VIDEOS, true));
                break;

            default:
                shortcuts.add(buildVodShortcut(ContentType.NEO, true));

                shortcuts.add(buildNcShortcut(ContentType.VIDEO_CLUB_NC, true));

                // VIDEO_STORE appears only when the feature config enables VOD.
                if (app.getServiceProvider().getFeatureConfig().isVodEnabled()) {
                    shortcuts.add(buildNcShortcut(ContentType.VIDEO_STORE, true));
                }

                AppContext.ProgramDetails2 details = app.getServiceProvider().getAppContext().getProgramDetails();
                // Same seconds-to-milliseconds expiry check as in the fibre case.
                if (details != null && details.cplayTs * 1000L > System.currentTimeMillis()) {
                    shortcuts.add(buildVodShortcut(ContentType.CANAL_PLAY, true));
                }

                shortcuts.add(buildNcShortcut(ContentType.MY_VIDEOS_NC, true));
                break;
        }

        return shortcuts;
    }

    /**
     * With preloadShortcuts false, it takes the first VOD item of the category tied to the type,
     * using getVodItems(category, 1).get(0); for MY_VIDEOS it uses the offer's content cast to
     * SFRVodItem. A ServiceException leaves the item null. An unsupported type throws
     * IllegalArgumentException, which is not caught here and reaches the caller.
     */
    protected DefaultContentWrapper buildVodShortcut(final ContentType shortcutType, final boolean preloadShortcuts) {
        SFRVodItem shortcut = null;

        if (!preloadShortcuts) {
            try {
                TvService svc = app.getServiceProvider().getTvService();
                switch (shortcutType) {
                    case MY_VIDEOS:
                        shortcut = (SFRVodItem) svc.getContent(app.getServiceProvider().getOfferType());
                        break;
                    case NEO:
                        shortcut = svc.getVodItems(app.getServiceProvider().getVodCatalogService().getFavoriteCategory(), 1).get(0);
                        break;
                    case CANAL_PLAY:
                        shortcut = svc.getVodItems(app.getServiceProvider().getVodCatalogService().getRootCategory(), 1).get(0);
                        break;
                    case VIDEO_CLUB:
                        shortcut = svc.getVodItems(app.getServiceProvider().getVodCatalogService().getCurrentCategory(), 1).get(0);
                        break;
                    case PASS_CINEMA:
                        shortcut = svc.getVodItems(app.getServiceProvider().getVodCatalogService().getRecentCategory(), 1).get(0);
                        break;
                    case PASS_KIDS:
                        shortcut = svc.getVodItems(app.getServiceProvider().getVodCatalogService().getPurchasedCategory(), 1).get(0);
                        break;
                    case PACK_3_VOD:
                        shortcut = svc.getVodItems(app.getServiceProvider().getVodCatalogService().getDefaultCategory(), 1).get(0);
                        break;
                    default:
                        throw new IllegalArgumentException("syncLoadSFRShortcut(" + shortcutType.name() + ", " + preloadShortcuts + ") - unknown type");
                }
            } catch (ServiceException e) {
                //ignore
            }
        }

        return new DefaultContentWrapper.VodItemWrapper(shortcutType, shortcut);
    }

    /**
     * Load NC Catchup TV shortcut
     *
     * @param shortcutType     : the shortcut to load
     * @param preloadShortcuts : true means no load
     */
    protected DefaultContentWrapper buildNcShortcut(final ContentType shortcutType,
                                                 final boolean preloadShortcuts) {
        // Stays null when preloading or when the lookup throws ServiceException; the wrapper is
        // built in both cases.
        SFRContent shortcut = null;

        if (!preloadShortcuts) {
            try {
                TvService svc = app.getServiceProvider().getTvService();

                switch (shortcutType) {
                    case VIDEO_CLUB_NC:
                        shortcut = svc.getVodNcItemByCategory((VodNCCategory) null);
                        break;
                    case VIDEO_STORE:
                        shortcut = svc.getVodNcItemByCategory(app.getServiceProvider().getVodNcCategoryService().getDefaultCategory());
                        break;
                    case MY_VIDEOS_NC:
                        shortcut = svc.getContent(app.getServiceProvider().getOfferType());
                        break;
                    default:
                        // Only the three NC types are accepted here, matching the three types that
                        // resolveShortcut routes to this method.
                        throw new IllegalArgumentException(
                                "syncLoadNCShortcut ShortcutType is not adequate for building NCShortcut");

                }
            } catch (ServiceException e) {
                // don't care
            }
        }

        return new DefaultContentWrapper.ContentObjectWrapper(shortcutType, shortcut);
    }

    /**
     * NC types are built as NC shortcuts, every other type as a VOD shortcut.
     */
    protected DefaultContentWrapper resolveShortcut(final ContentType shortcutType, final boolean preloadShortcuts) {
        DefaultContentWrapper shortcut;
        switch (shortcutType) {
            case VIDEO_CLUB_NC:
            case VIDEO_STORE:
            case MY_VIDEOS_NC:
                shortcut = buildNcShortcut(shortcutType, preloadShortcuts);
                break;
            default:
                shortcut = buildVodShortcut(shortcutType, preloadShortcuts);
                break;
        }
        return shortcut;
    }

    /**
     * Builds the content row inside a task and delivers the resulting List<SFRContent> through the
     * dispatcher.
     */
    public void loadContents(final int connectivity, final EventDispatcher<Object> callback, final Object... callbackArgs) {
        app.getTaskExecutor().execute(new ConnectionTask<Object>(callback, callbackArgs) {

            @Override
            public boolean execute() throws CodedException {
                result = buildContents();
                return true;
            }
        }, connectivity, 1);
    }

    protected List<SFRContent> buildContents() {
        List<SFRContent> contents = new ArrayList<SFRContent>();

        // The listed offer types get no editorial entry and go straight to VOD items; every other
        // offer type may get one entry from the program details.
        switch (app.getServiceProvider().getOfferType()) {
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_2P_STARBUCK_SFR:
            case BOX_2P_SFR:
            case BOX_FTTB_MB:
            case DEFAULT_MB:
                break;

            default:
                AppContext.ProgramDetails2 details = app.getServiceProvider().getAppContext().getProgramDetails();
                // The entry is added only when program details exist and their meaVodUrl is
                // non-empty. That URL becomes the entry's title, while its id and image come from
                // app resources.
                if (details != null) {
                    String logoUrl = details.meaVodUrl;
                    if (!TextUtils.isEmpty(logoUrl)) {
                        String buildType = "".equals("debug")? ".dev" : "";
                        String debugSuffix = app.getPackageName() + buildType;
                        contents.add(StreamContent.newBuilder()
                                .withId(app.getString(R.string.tv_vod_edito_a_label))
                                .withImage(SFRImageInfo.builder()
                                        .setUri(AbstractImageLoader.buildResUri(debugSuffix, app.getString(R.string.tv_vod_edito_a_drawable)))
                                        .build())
                                .withTitle(logoUrl)
                                .build());
                    }
                }
        }

        // Items from the favourite category fill the list up to 3 entries on tablets and 1
        // otherwise, counting any editorial entry. So a phone that already has an entry asks for 0
        // items, and a tablet asks for 2. A ServiceException keeps only what was already added.
        try {
            if (SystemBarPadding.isTablet(app)) {
                contents.addAll(app.getServiceProvider().getTvService().getVodItems(app.getServiceProvider().getVodCatalogService().getFavoriteCategory(), 3 - contents.size()));
            } else {
                contents.addAll(app.getServiceProvider().getTvService().getVodItems(app.getServiceProvider().getVodCatalogService().getFavoriteCategory(), 1 - contents.size()));
            }
        } catch (ServiceException e) {
            // don't care
        }

        return contents;
    }

}
