/*
 * Builds the news page: a row of shortcuts and a list of editorial topics, both filled by a
 * HomeContentLoader, with a page background drawn from the first topic. inflateScreen records a
 * view event, builds the screen and its two adapters when none exists, and decides whether to
 * start a load. The loader's callback fills the adapters and, once a screen exists, refreshes it.
 * onTitleChanged drops the screen, cancels loading and clears the stored news, and onHide also
 * discards the adapters, so the next inflate starts over. Shortcut clicks open a hub route for the
 * content type, and editorial clicks open a detail route built from the wrapped content.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.cast.ui.CastFtuOverlay;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.model.BaseContentWrapper;
import com.welvelia.android.tv.root.data.model.ContentType;
import com.welvelia.android.tv.root.data.source.ContentLoader;
import com.welvelia.android.tv.root.data.account.HomeContentLoader;
import com.welvelia.android.tv.root.helpers.ImageLoader;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.content.adapter.EditorialAdapter;
import com.welvelia.android.tv.root.view.content.adapter.ShortcutAdapter;
import com.welvelia.android.tv.root.view.screen.NewsScreen;

import java.util.List;
import java.util.Locale;

/**
 * Fragment d'affichage des raccourcis et syntheses d'actus.
 * Gere l'affichage du fond de la page News.
 */
public class NewsFragment extends BaseTvScreen implements ShortcutAdapter.ShortcutListener<BaseContentWrapper> {

    /** Logger. */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NewsFragment.class);

    // Interface graphique
    private ShortcutAdapter<BaseContentWrapper> shortcutAdapter;
    /**
     * Both adapters are created only when inflateScreen builds a new screen and no adapter is held
     * yet. They survive onTitleChanged, which only drops the screen, and are set to null in onHide
     * so the next build makes fresh ones.
     */
    private EditorialAdapter<Edito> topicAdapter;

    // Contenu de news
    private final ContentLoader.ContentCallback dataListener = new ContentLoader.ContentCallback() {
        // Stores the shortcut wrappers even when no screen is attached, so a later inflateScreen
        // reuses them. The change is announced to the adapter only when a screen exists to show
        // it.
        @Override
        public void onContentsReceived(List<BaseContentWrapper> wrapped) {
            shortcutAdapter.setItems(wrapped);
            if (screen != null) {
                shortcutAdapter.notifyDataSetChanged();
            }
        }

        // Receives the editorial topics. A null or empty list hides the editorial area. Otherwise
        // the area is shown, the adapter is refreshed and the background is set from the first
        // topic. Nothing on screen changes while no screen exists, but the items are kept.
        @Override
        public void onContentsLoaded(List<Edito> contents) {
            topicAdapter.setItems(contents);
            if (screen != null) {

                if (contents == null || contents.isEmpty()) {
                    ((NewsScreen) screen).hideEdito();
                } else {
                    ((NewsScreen) screen).showEdito();
                    topicAdapter.notifyDataSetChanged();

                    // Runs after the adapter holds the new list, because showFirstTopic reads the
                    // background source from the adapter.
                    showFirstTopic();
                }
            }
        }
    };
    /**
     * One loader per fragment, used by loadContent to start loads and by onTitleChanged to cancel
     * them.
     */
    private final ContentLoader contentLoader;

    public NewsFragment(ActivityHost activity, Bundle bundle) {
        super(activity, bundle);
        // The application object must be an SFRTvApplication, or the cast throws
        // ClassCastException during construction.
        contentLoader = new HomeContentLoader((SFRTvApplication) app);
    }

    /**
     * Order matters: the view event is tracked first, then the base class inflates, the toolbar is
     * shown and titled, the screen is built if needed, content is loaded if needed, and immersive
     * mode may be entered last.
     */
    @Override
    public NewsScreen inflateScreen(LayoutInflater inflater, ViewGroup container,
            String viewName, Bundle bundle) {

        // Tracking de la vue courante
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder().setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_NEWS_HOME)
                        .setMessage(((SFRTvApplication) app).getServiceProvider().getOfferType().name())
                        .build());

        // Initialisation
        super.inflateScreen(inflater, container, viewName, bundle);

        // Remplissage des ToolBars systeme
        getToolbarController().show();
        // The toolbar can be null, so the title is set only when one exists.
        Toolbar toolbar = getToolbarController().getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(R.string.tv_menu_news);
        }

        // Creation de la vue
        if (screen == null) {
            // The shortcut column count comes from an integer resource, so it can differ per
            // device configuration.
            screen = new NewsScreen(inflater, container, activity.getResources().getInteger(R.integer.tv_hub_shortcut_column_base));

            if (null == shortcutAdapter) {
                // This fragment is the ShortcutListener, so shortcut taps arrive in onItemClick
                // and onEditoClick.
                shortcutAdapter = new ShortcutAdapter<BaseContentWrapper>(app, R.layout.tv_news_shortcut_item, this);
                shortcutAdapter.setActivity(activity);
            }

            if (null == topicAdapter) {
                topicAdapter = new EditorialAdapter<Edito>(app, new TopicBinder());
                topicAdapter.setActivity(activity);
            }

            ((NewsScreen) screen).setShortcutAdapter(shortcutAdapter);
            ((NewsScreen) screen).setEditoAdapter(topicAdapter);
        }

        // Chargement du contenu en fonction des programmes des raccourcis
        boolean loadContent;
        // A reload is skipped only when the page returns from a loading view ("loading_view_back"
        // true), both adapters already hold items, and no shortcut program has ended. In that case
        // only the background is redrawn. Example: coming back with 3 shortcuts whose programs all
        // end later than now, and 2 topics, reuses them. If one program has already ended, or
        // either list is empty, or the flag is missing, a new load starts.
        if (bundle != null && bundle.getBoolean("loading_view_back", false)
                && shortcutAdapter.getItemCount() != 0 && topicAdapter.getItemCount() != 0) {
            // hasCurrentProgram returns true when a shortcut holds an EPG program that has already
            // ended, which is what forces the reload here.
            if (!hasCurrentProgram()) {
                showFirstTopic();
                loadContent = false;
            } else {
                loadContent = true;
            }
        } else {
            loadContent = true;
        }
        if (loadContent) {
            loadContent();
        }

        // Gestion du plein écran si autorisé
        boolean showCastFtu = CastFtuOverlay.shouldShow(activity);
        // Immersive mode is entered only when the platform supports it and the cast first-use
        // overlay is due. The host activity must be a MainView for the cast to succeed.
        if (AndroidVersion.IMMERSIVE_SUPPORTED && showCastFtu) {
            ((MainView) activity).enterImmersiveMode();
        }

        return (NewsScreen) screen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void applyDefaultBackground() {
        // Pas de fond par defaut
    }

    /**
     * The single "/news" entry is the permission path this screen requires.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[]{"/news"};
    }

    @Override
    public void onTitleChanged(String title) {
        // Mise a jour du titre
        super.onTitleChanged(title);

        // Suppression de l' ecran pour que la creation le recree
        if (screen != null) {
            ((NewsScreen) screen).clearAdapters();
            // With the screen null, the next inflateScreen builds a new NewsScreen and hands it
            // the adapters that are still held.
            screen = null;
        }
        // Reinitialisation des donnees
        contentLoader.cancel();
        SettingsStore.clearTvNewsCache(activity);
    }

    /**
     * super.onHide() runs onTitleChanged, which drops the screen and cancels the load, so the next
     * createView recreates the screen and the adapters and reloads the content.
     */
    @Override
    public void onHide() {
        super.onHide();

        shortcutAdapter = null;
        topicAdapter = null;
    }

    /**
     * Prise en compte d'un retour AR.
     */
    @Override
    public void onBackPressed() {
        // After back navigation, content is reloaded only if a shortcut program has ended since
        // the last load.
        super.onBackPressed();

        // Si un des programmes affiches est termine, on recharge
        if (hasCurrentProgram()) {
            // Chargement des contenus
            loadContent();
        }
    }

    /**
     * Chargement des raccourcis du channel Home.
     */
    private void loadContent() {

        // Both branches choose THREE_CONTENT, so the shortcut count is the same on tablets and
        // phones. One single editorial item is requested, and results arrive through dataListener.
        try {
            ContentLoader.ContentCount contentCount;
            if (SystemBarPadding.isTablet(app)) {
                contentCount = ContentLoader.ContentCount.THREE_CONTENT;
            } else {
                contentCount = ContentLoader.ContentCount.THREE_CONTENT;
            }
            contentLoader.load(contentCount, ContentLoader.SingleContentType.ONE_CONTENT, dataListener);
        } catch (ContentLoader.ContentLoadException exc) {
            // A failed load is only logged, and the page keeps whatever the adapters already hold.
            LOG.error("Unable to load news content", exc);
        }
    }

    /**
     * Indique si un des raccourcis contient un programme deja termine.
     *
     * @return Vrai si un programme des raccourcis est termine, faux sinon.
     */
    private boolean hasCurrentProgram() {
        // A null adapter, which is the state after onHide, or a null list counts as having no
        // ended program. Only EPG program content is checked, and the loop stops at the first one
        // whose end time is earlier than DateUtils.now(). Example: an end time of 10:00 checked at
        // 10:05 returns true.
        if (shortcutAdapter != null) {
            List<BaseContentWrapper> items = shortcutAdapter.getItems();
            if (items != null) {
                for (BaseContentWrapper item : items) {
                    if (item.getContent() instanceof SFREpgProgram) {
                        long endDateMs = ((SFREpgProgram) item.getContent()).getEndDateMs();
                        if (endDateMs < DateUtils.now()) {
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * Affiche le fond principal de la page.
     * Centralisation de l'affichage du fond.
     */
    private void showFirstTopic() {

        // Expects topicAdapter to be non-null. Both callers reach this point only after the
        // adapter has been created.
        List<Edito> editoList = topicAdapter.getItems();
        if (editoList != null && !editoList.isEmpty()) {
            Edito edito = editoList.get(0);
            // The checks are case-insensitive because both sides are upper-cased with Locale.ROOT.
            // Example: a link containing "vod/neo" becomes "VOD/NEO", matches, and the page uses
            // the play background instead of the topic image.
            if ((edito.getTitle() != null && edito.getTitle().toUpperCase(Locale.ROOT).contains("ZIVE"))
                    || (edito.getLink() != null && (edito.getLink().toUpperCase(Locale.ROOT).contains("VOD/ZIVE")
                || edito.getLink().toUpperCase(Locale.ROOT).contains("VOD/NEO")))) {
                // backgroundImage is the base-class field that showBackground draws, so it always
                // holds the latest choice.
                backgroundImage = createSfrPlayBackground();
            } else {
                backgroundImage = new ImageLoader.ImageInfoSource(activity, edito.getImageInfo());
            }
            showBackground(backgroundImage, null);
        } else {
            // With no topic available, the base class decides which background to show.
            refreshBackground();
        }
    }

    // Methodes d'interface du click listener

    @Override
    public void onItemClick(BaseContentWrapper item, View view) {
        // A shortcut tap always opens the generic destination for its content type rather than a
        // detail page.
        openItemFallback(item, view);
    }

    /**
     * Each case casts the item to the wrapper class its type implies, such as EpgLiveWrapper for
     * the live types and VodWrapper for VIDEO_CLUB and NEO. The item must be built that way or the
     * cast throws. Types without a case do nothing.
     */
    @Override
    public void onEditoClick(BaseContentWrapper item, View itemView) {
        Bundle browseOptions;
        switch (item.type) {
            case LIVE:
            case LIVE_BY_SFR:
            case LIVE_BY_NC:
                browseOptions = new Bundle();
                SFREpgProgram liveProgram = ((BaseContentWrapper.EpgLiveWrapper) item).getContent();
                if (liveProgram != null) {
                    // The channel number is compared as text against -2. Example: channel -2 gives
                    // "-2", which matches, so the live list opens instead of the program page.
                    if (String.valueOf(liveProgram.getChannelNumber()).equalsIgnoreCase(String.valueOf(-2))) {
                        browseOptions.putString("title", item.getDisplayName(activity));
                        getRouter().navigate("/live", browseOptions);
                    } else {
                        browseOptions.putString("title", item.getDisplayName(activity));
                        browseOptions.putParcelable("program", liveProgram);
                        browseOptions.putParcelable("tca_bkp_bii", liveProgram.getImageInfo());
                        getRouter().navigate("/guide/program", browseOptions);
                    }
                } else {
                    // A live item without a program opens the live list with the item's title.
                    browseOptions.putString("title", item.getDisplayName(activity));
                    getRouter().navigate("/live", browseOptions);
                }
                break;
            case GUIDE:
            case GUIDE_BY_NC:
                // A guide item can wrap either a VodNCItem, passed as "tonight_program", or an EPG
                // program, passed as "program". Any other wrapper class or a null content opens
                // nothing.
                if (item instanceof BaseContentWrapper.VodNcItemWrapper) {
                    VodNCItem vodNcItem = ((BaseContentWrapper.VodNcItemWrapper) item).getContent();
                    if (vodNcItem != null) {
                        browseOptions = new Bundle();
                        browseOptions.putString("title", item.getDisplayName(activity));
                        browseOptions.putParcelable("tonight_program", vodNcItem);
                        browseOptions.putParcelable("tca_bkp_bii", vodNcItem.getImageInfo());
                        getRouter().navigate("/guide/program", browseOptions);
                    }
                } else if (item instanceof BaseContentWrapper.EpgWrapper) {
                    SFREpgProgram program = ((BaseContentWrapper.EpgWrapper) item).getContent();
                    if (program != null) {
                        browseOptions = new Bundle();
                        browseOptions.putString("title", item.getDisplayName(activity));
                        browseOptions.putParcelable("program", program);
                        browseOptions.putParcelable("tca_bkp_bii", program.getImageInfo());
                        getRouter().navigate("/guide/program", browseOptions);
                    }
                }
                break;
            case REPLAY:
            case REPLAY_BY_NC:
                browseOptions = new Bundle();
                SFRReplayCategory replayCategory = ((BaseContentWrapper.ReplayCategoryWrapper) item).getContent();
                // A null replay category means no navigation happens at all.
                if (replayCategory != null) {
                    browseOptions.putParcelable("category", replayCategory);
                    browseOptions.putBoolean("tca_bkb_eau", true);
                    browseOptions.putString("title", item.getDisplayName(activity));
                    getRouter().navigate("/replay/leaf_category", browseOptions);
                }
                break;
            case VIDEO_CLUB:
                browseOptions = new Bundle();
                SFRVodItem vodItem = ((BaseContentWrapper.VodWrapper) item).getContent();
                if (vodItem != null) {
                    browseOptions.putParcelable("item", vodItem);
                    browseOptions.putBoolean("tca_bkb_eau", true);
                    browseOptions.putString("title", item.getDisplayName(activity));
                    browseOptions.putParcelable("tca_bkp_bii", vodItem.getImageInfo());
                    browseOptions.putBoolean("tca_bkb_nf", ((BaseContentWrapper.VodWrapper) item).type == ContentType.NEO);
                    getRouter().navigate("/vod/sfr/item", browseOptions);
                }
                break;
            case NEO:
                browseOptions = new Bundle();
                SFRVodItem neoItem = ((BaseContentWrapper.VodWrapper) item).getContent();
                if (neoItem != null) {
                    // The NEO detail page also receives the catalog's current category id and
                    // title, so getCurrentCategory must return a category here.
                    VodCategory neoCategory = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getCurrentCategory();

                    browseOptions.putParcelable("item", neoItem);
                    browseOptions.putString("pass_category_id", neoCategory.getId());
                    browseOptions.putString("pass_category_title", neoCategory.getTitle());
                    browseOptions.putBoolean("tca_bkb_eau", true);
                    browseOptions.putString("title", item.getDisplayName(activity));
                    browseOptions.putParcelable("tca_bkp_bii", neoItem.getImageInfo());
                    browseOptions.putBoolean("tca_bkb_nf", ((BaseContentWrapper.VodWrapper) item).type == ContentType.NEO);
                    getRouter().navigate("/vod/sfr/item", browseOptions);
                }
                break;
            case VIDEO_CLUB_NC:
                browseOptions = new Bundle();
                VodNCItem vodNCItem = ((BaseContentWrapper.VodNcWrapper) item).getContent();
                // An item without an id is ignored and nothing opens.
                if (vodNCItem != null && vodNCItem.getId() != null) {
                    browseOptions.putParcelable("item", vodNCItem);
                    browseOptions.putBoolean("tca_bkb_eau", true);
                    browseOptions.putString("title", item.getDisplayName(activity));
                    browseOptions.putParcelable("tca_bkp_bii", vodNCItem.getImageInfo());
                    getRouter().navigate("/vod/nc/item", browseOptions);
                }
                break;
            case MY_VIDEOS:
                browseOptions = new Bundle();
                SFRContent content = ((BaseContentWrapper.StreamContentWrapper) item).getContent();
                // Content with an id opens the NC detail route when it is a VodNCItem and the SFR
                // route otherwise. Content missing or without an id falls back to the My Videos
                // tab through openItemFallback.
                if (content != null && content.getId() != null) {
                    browseOptions.putParcelable("item", content);
                    browseOptions.putBoolean("tca_bkb_eau", true);
                    browseOptions.putString("title", item.getDisplayName(activity));
                    browseOptions.putParcelable("tca_bkp_bii", content.getImageInfo());
                    if (item.getContent() instanceof VodNCItem) {
                        getRouter().navigate("/vod/nc/item", browseOptions);
                    } else {
                        getRouter().navigate("/vod/sfr/item", browseOptions);
                    }
                } else {
                    openItemFallback(item, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the content type's enum name under "bks_tvhca_st" and a menu string resource id under
     * "bkuse", then navigates to the hub route for that type. Types without a case build the
     * bundle but navigate nowhere.
     */
    public void openItemFallback(BaseContentWrapper item, View itemView) {
        Bundle bundle = new Bundle();
        bundle.putString("bks_tvhca_st", item.type.name());
        switch (item.type) {
            case LIVE:
                // The resource id is an int, stored here as a long.
                bundle.putLong("bkuse", R.string.tv_menu_live);
                getRouter().navigate("/live", bundle);
                break;
            case LIVE_BY_SFR:
                bundle.putLong("bkuse", R.string.tv_menu_live_by_sfr_without_linefeed);
                getRouter().navigate("/live", bundle);
                break;
            case LIVE_BY_NC:
                bundle.putLong("bkuse", R.string.tv_menu_live_by_nc_without_linefeed);
                getRouter().navigate("/live", bundle);
                break;
            case GUIDE:
            case GUIDE_BY_NC:
                bundle.putLong("bkuse", R.string.tv_menu_program);
                getRouter().navigate("/guide", bundle);
                break;
            case REPLAY:
                bundle.putLong("bkuse", R.string.tv_menu_replay);
                getRouter().navigate("/replay/hub", bundle);
                break;
            case REPLAY_BY_NC:
                bundle.putLong("bkuse", R.string.tv_menu_replay_by_nc_without_linefeed);
                getRouter().navigate("/replay/hub", bundle);
                break;
            case VIDEO_CLUB:
            case VIDEO_CLUB_NC:
                bundle.putLong("bkuse", R.string.tv_menu_vod);
                getRouter().navigate("/vod/hub", bundle);
                break;
            case NEO:
                bundle.putLong("bkuse", R.string.tv_menu_vod_neo);
                // The current VOD category supplies the bundle values and the route suffix.
                // Example: a category id of 42 navigates to "/vod/tab/category/42".
                VodCategory category = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getCurrentCategory();
                bundle.putSerializable("category", category);
                bundle.putInt("spotlight_logo_res_id", R.drawable.zive_devient_sfr_play_h);
                bundle.putString("pass_category_id", category.getId());
                bundle.putString("pass_category_title", category.getTitle());
                bundle.putBoolean("tca_bkb_nf", true);
                getRouter().navigate("/vod/tab/category/" + category.getId(), bundle);
                break;
            case MY_VIDEOS:
                bundle.putLong("bkuse", R.string.tv_menu_vod);
                // "displayRootItems" is stored as the string "0", not as a number.
                bundle.putString("displayRootItems", "0");
                bundle.putString("tvptdc_bkspt", activity.getString(R.string.tv_menu_my_videos));
                getRouter().navigate("/content/tab", bundle);
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Binder pour l'affichage des syntheses des actus.
     */
    public class TopicBinder implements EditorialAdapter.EditorialListener<Edito> {

        /**
         * Supplies the EditorialAdapter with each topic's image, its label text and its click
         * action.
         */
        public TopicBinder() {
        }

        @Override
        public SFRImageInfo getImageInfo(Edito item) {

            return item.getImageInfo();
        }

        @Override
        public void bindItemView(Edito item, TextView label) {

            // The label shows the topic's description, not its title.
            label.setText(item.getDescription());
        }

        @Override
        public void onItemClick(Edito item) {
            openLink(item);
        }

        public void openLink(Edito topic) {

            // Topics whose link is empty are ignored. Other links are opened through an
            // ACTION_VIEW intent, and if no installed app can handle the URI the tap does nothing.
            if (!StringUtils.isEmpty(topic.getLink())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(topic.getLink()));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Ignore
                }
            }
        }
    }
}
