/*
 * Builds and drives a hub menu of icon-and-label entries: createScreen makes an adapter once,
 * fills it from buildMenuItems and wraps it in a HubScreen, and onItemClick sends each chosen
 * entry to a path through the router. The list of entries depends on the offer type and on the
 * channel flags read from the service provider. onReady rebuilds that list on the UI thread when
 * the application reports it is ready. Each entry's string resource id is also its stable id, so
 * selection and click routing both key on it. onTitleChanged releases the screen and clears the
 * field, so the next createScreen call builds everything again.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ValueMatcher;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.ThemeFontHelper;
import com.welvelia.android.theme.slidingmenu.BezelHubAdapter;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.ImmersiveModeHelper;
import com.welvelia.android.tv.root.view.screen.HubScreen;
import com.welvelia.android.tv.service.ChannelService.ChannelFlags;
import com.welvelia.android.tv.service.ServiceProvider.OfferType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own adapter click listener and application ready listener; the screen, app and
 * activity fields it uses are inherited from BaseTvScreen.
 */
public class BezelHubScreen extends BaseTvScreen implements
        ValueMatcher,
        BezelHubAdapter.ItemClickListener<BezelHubScreen.BezelMenuItem>,
        SFRTvApplication.ReadyListener, ImmersiveModeHelper.SystemUiFilter {

    private static final Logger LOG = LoggerFactory.getLogger(BezelHubScreen.class);
    // Adapter
    protected BezelHubAdapter<BezelMenuItem> adapter;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup layoutContainer, String pageTag, Bundle args) {
        // Delegates to createScreen, so the HubScreen it returns serves as the ViewProvider.
        return createScreen(inflater, layoutContainer, pageTag, args);
    }

    public BezelHubScreen(ActivityHost host, Bundle args) {
        super(host, args);
    }


    // ---------------------------------------------
    // View
    // ---------------------------------------------
    public HubScreen createScreen(LayoutInflater inflater, ViewGroup layoutContainer, String pageTag, Bundle args) {
        // The adapter and screen are built only while screen is null, so repeated calls reuse
        // them. The ready-listener registration below this block runs on every call, even when the
        // screen is reused.
        if (screen == null) {
            adapter = new BezelHubAdapter<BezelMenuItem>() {
                @Override
                public long getStableId(BezelMenuItem item) {
                    // The stable id is the label resource id widened to long, so two items with
                    // the same label would share an id; buildMenuItems adds each label at most
                    // once per offer type.
                    return item.textRes;
                }

                @Override
                protected void rebuildVisibleItems() {
                    // No filtering is done: the visible list is the same list object as items, so
                    // every item built is shown.
                    visibleItems = items;
                }

                @Override
                public void setSelectedId(long selectedId) {
                    super.setSelectedId(selectedId);
                }

                @Override
                public int getItemType(BezelMenuItem item) {
                    // Only the neo entry gets type 5 and every other entry gets 3; for example
                    // tv_menu_vod_neo gives 5 and the neo layout, while tv_menu_pvr gives 3 and
                    // the base layout.
                    return item.textRes == R.string.tv_menu_vod_neo ? 5 : 3;
                }

                @Override
                public int getLayoutResId(int itemType) {
                    // Type 5 has its own layout; any other type falls back to the base adapter's
                    // layout choice.
                    if (itemType == 5)
                        return R.layout.tv_bezel_neo_element;
                    return super.getLayoutResId(itemType);
                }

                @Override
                public void updateHolderState(HubViewHolder holder, int itemType, BezelMenuItem item) {
                    // Type 5 is passed to the base class as 3, so the neo entry gets the same
                    // state handling as the other entries and only its layout differs.
                    if (itemType == 5)
                        super.updateHolderState(holder, 3, item);
                    else
                        super.updateHolderState(holder, itemType, item);

                }

                @Override
                public void handleItemClick(HubViewHolder holder, int viewType) {
                    // Type 5 is mapped to 3 here too, so clicks on the neo entry take the base
                    // click path and reach onItemClick like any other entry.
                    if (viewType == 5)
                        super.handleItemClick(holder, 3);
                    else
                        super.handleItemClick(holder, viewType);

                }

            };
            // Stable ids come from getStableId above, that is, from each item's label resource id.
            adapter.setHasStableIds(true);
            // Clicks are reported back to onItemClick on this object.
            adapter.setItemClickListener(this);

            // This first list reflects the offer type and flags at creation time; onReady replaces
            // it later.
            adapter.setItems(buildMenuItems());

            screen = new HubScreen(inflater, layoutContainer, adapter);
            // Selection is by stable id, and that works here because the id equals the label
            // resource id; every branch of buildMenuItems adds the news entry first.
            adapter.setSelectedId(R.string.tv_menu_news);
        }

        // Register in Application to receive ready notifications
        ((SFRTvApplication) app).addReadyListener(this);

        // The inherited screen field is cast back to HubScreen, which is the only type this class
        // stores in it.
        return (HubScreen) screen;

    }


    /**
     * Every branch adds news, live and program first and media center and settings last, with
     * optional entries in between. Each flag adds one entry: liveEnabled adds vod_neo,
     * replayEnabled adds vod, vodEnabled adds replay, svodEnabled adds tv_offer, passEnabled adds
     * pvr and downloadEnabled adds radio. For example, DEFAULT_MB with only liveEnabled and
     * downloadEnabled set gives 7 items: news, live, program, vod_neo, radio, media center and
     * settings.
     */
    private List<BezelMenuItem> buildMenuItems() {

        SFRTvApplication application = ((SFRTvApplication) app);
        OfferType offerType = application.getServiceProvider().getOfferType();
        // The flags come from getSortOrder for the current offer type and decide which optional
        // entries appear in the switch below.
        ChannelFlags channelFlags = application.getServiceProvider().getFeatureConfig().getSortOrder(offerType);
        List<BezelMenuItem> bezelMenuItems = new ArrayList<>();

        // Switching on a null offer type would throw a NullPointerException, so the service
        // provider must return a value here.
        switch (offerType) {

            // These two offer types share one branch that checks all six flags.
            case DEFAULT_MB:
            case BOX_ADSL:
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                // The neo entry is given icon 0; it is drawn with its own layout, chosen by item
                // type 5.
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.svodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_tv_offer, R.drawable.tv_bezel_offer_enabled));
                if (channelFlags.passEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_pvr, R.drawable.tv_bezel_pvr_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));

                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;
            // Differs from the first branch only in the label resources it uses for the live and
            // replay entries.
            case BOX_ADSL_MB:
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_by_sfr_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_by_sfr_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.svodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_tv_offer, R.drawable.tv_bezel_offer_enabled));
                if (channelFlags.passEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_pvr, R.drawable.tv_bezel_pvr_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;

            // No svodEnabled or passEnabled check is made here, so tv_offer and pvr never appear
            // for this offer type.
            case BOX_2P_SFR:
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                    // Because the if above has no braces, this replayEnabled check runs on its
                    // own, whether or not liveEnabled added the neo entry.
                    if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;
            // Checks svodEnabled but not passEnabled, so pvr never appears for this offer type.
            case BOX_2P_STARBUCK_SFR:
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.svodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_tv_offer, R.drawable.tv_bezel_offer_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;

            // The two mobile offer types share this branch: there is no svodEnabled check, and the
            // live and replay entries use the nc label variants.
            case MOBILE_SFR:
            case MOBILE_SRR:
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_by_nc_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                    // This replayEnabled check also runs on its own, since the preceding if
                    // governs only the single statement after it.
                    if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_by_nc_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.passEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_pvr, R.drawable.tv_bezel_pvr_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
               bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;
            // Same entry set and labels as the mobile branch above: pvr can appear, but tv_offer
            // never does.
            case BOX_FTTB_NUMERICABLE:
               bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_by_nc_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_by_nc_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.passEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_pvr, R.drawable.tv_bezel_pvr_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;
            // Checks svodEnabled but not passEnabled, and uses the nc label variants for live and
            // replay.
            case BOX_FTTB_RED_FIBRE_SFR:
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_by_nc_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_by_nc_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.svodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_tv_offer, R.drawable.tv_bezel_offer_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;

            // Any other offer type checks all six flags and uses the nc label variants.
            default:
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_news, R.drawable.tv_bezel_news_selected));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_live_by_nc_without_linefeed, R.drawable.tv_bezel_live_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_program, R.drawable.tv_bezel_guide_enabled));
                if (channelFlags.liveEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod_neo, 0));
                if (channelFlags.replayEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_vod, R.drawable.tv_bezel_vod_enabled));
                if (channelFlags.vodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_replay_by_nc_without_linefeed, R.drawable.tv_bezel_replay_enabled));
                if (channelFlags.svodEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_tv_offer, R.drawable.tv_bezel_offer_enabled));
                if (channelFlags.passEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_pvr, R.drawable.tv_bezel_pvr_enabled));
                if (channelFlags.downloadEnabled)
                    bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_radio, R.drawable.tv_bezel_radio_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_media_center, R.drawable.tv_bezel_mediacenter_enabled));
                bezelMenuItems.add(new BezelMenuItem(R.string.tv_menu_settings, R.drawable.tv_bezel_settings_enabled));
                break;

        }
        // A new list is built on every call, so the rebuild in onReady never changes the list the
        // adapter held before.
        return bezelMenuItems;
    }

    @Override
    protected void applyDefaultBackground() {
        // NOP
    }

    @Override
    public PanelPosition resolvePanel(String path, Bundle config) {
        // The answer is always HUB, whatever path or config is passed.
        return PanelPosition.HUB;
    }

    @Override
    public String[] requiredPermissions() {
        // A new one-element array is returned on every call.
        return new String[]{"/bezel/hublist"};
    }

    @Override
    public void onTitleChanged(String title) {
        // The base handling runs first; after that, the screen is torn down only if it exists.
        super.onTitleChanged(title);
        if (screen != null) {
            // Release the screen
            ((HubScreen) screen).release();
            // Unregister from the application
            ((SFRTvApplication) app).addReadyListener((SFRTvApplication.ReadyListener) null);
            // Clearing the field makes the null check in createScreen build a new adapter and
            // screen on its next call.
            screen = null;
        }
    }

    @Override
    public void onItemClick(View itemView, BezelMenuItem item, int position) {

        // A new Bundle is made for each click, carrying "BZS.SA" set to true for every route; the
        // neo and vod branches add more keys to it.
        final Bundle config = new Bundle();
        config.putBoolean("BZS.SA", true);

        BezelThemeDelegate delegate = ((MainView) activity).getThemeHelper();

        // The chain matches on the label resource id. An entry whose label matches no branch does
        // nothing.
        if (item.textRes == R.string.tv_menu_news) {
            // Each branch moves the theme delegate to INNER before it navigates.
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/news", config);
        } else if (item.textRes == R.string.tv_menu_live_without_linefeed || item.textRes == R.string.tv_menu_live_by_nc_without_linefeed || item.textRes == R.string.tv_menu_live_by_sfr_without_linefeed) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/live", config);
        } else if (item.textRes == R.string.tv_menu_program) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/guide", config);
        }else if (item.textRes == R.string.tv_menu_vod_neo) {
            delegate.navigateTo(PanelPosition.INNER);
            // The default category must not be null, since its id and title are read just below.
            final VodCategory category = ((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getDefaultCategory();
            config.putSerializable("category", category);
            config.putInt("spotlight_logo_res_id", R.drawable.zive_devient_sfr_play_h);
            config.putString("pass_category_id", category.getId());
            config.putString("pass_category_title", category.getTitle());
            config.putBoolean("tca_bkb_nf", true);
            // The category id is added to the path; for example, id "42" gives
            // "/vod/tab/category/42".
            getRouter().navigate("/vod/tab/category/"+category.getId(), config);
        }else if (item.textRes == R.string.tv_menu_vod) {
            delegate.navigateTo(PanelPosition.INNER);
            // The vod menu label text is passed under the key as it stands.
            config.putString("tvptdc_bkspt", activity.getString(R.string.tv_menu_vod));
            getRouter().navigate("/vod/hub", config);
        } else if (item.textRes == R.string.tv_menu_pvr) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/pvr", config);
        } else if (item.textRes == R.string.tv_menu_replay_without_linefeed || item.textRes == R.string.tv_menu_replay_by_nc_without_linefeed || item.textRes == R.string.tv_menu_replay_by_sfr_without_linefeed) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/replay/hub", config);
        } else if (item.textRes == R.string.tv_menu_tv_offer) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/option", config);
        } else if (item.textRes == R.string.tv_menu_radio) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/radio", config);
        } else if (item.textRes == R.string.tv_menu_media_center) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/mediacenter", config);
        } else if (item.textRes == R.string.tv_menu_settings) {
            delegate.navigateTo(PanelPosition.INNER);
            getRouter().navigate("/settings", config);
        }
    }

    @Override
    public boolean matchesCode(int code) {
        // Every code matches.
        return true;
    }

    @Override
    public boolean matchesState(boolean state) {
        // No state matches, whatever value is given.
        return false;
    }

    @Override
    public boolean accepts(String pagePath) {
        // No page path is accepted.
        return false;
    }


    /**
     * The ready callback may arrive off the UI thread, so the adapter work is posted to it. The
     * adapter must already exist, so createScreen has to run first.
     */
    @Override
    public void onReady() {
        // Rebuild the menu on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The offer type and flags are read again, so entries that depend on flags set
                // after startup appear once the application is ready.
                adapter.setItems(buildMenuItems());
                // The full refresh rebinds every row; stable ids keep each item tied to its label
                // id.
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The value is given to setSelectedId, so it is matched against stable ids, which are label
     * resource ids, not list positions.
     */
    public void setSelectedItem(final long pos){
    	activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	adapter.setSelectedId(pos);
            }
        });
    }

    /**
     * A menu entry that is identified by its label resource and shown with an icon resource.
     */
    static public class BezelMenuItem extends BezelHubAdapter.IconLabelItem<BezelMenuItem> {
        /**
         * Simple item construction passing icon and label text as resources
         *
         * @param textRes title resource ID
         * @param iconRes icon resource ID
         */
        public BezelMenuItem(int textRes, int iconRes) {
            super(textRes, iconRes);
        }

        @Override
        public void bindHolder(BezelHubAdapter.HubViewHolder holder, int itemType) {
            // Type 5 is bound as type 3, so the neo entry fills its views the way a standard entry
            // does.
            if (itemType == 5)
                super.bindHolder(holder, 3);
            else
                super.bindHolder(holder, itemType);

            // The font is adjusted only when the row view can be checked and its label is that
            // text view type.
            if(holder.itemView instanceof Checkable && holder.label instanceof SFRTextView){
                if(((Checkable)holder.itemView).isChecked()) {
                    // A checked row gets font index 1; an unchecked row calls refreshFont instead,
                    // so a recycled row that was once checked does not keep that font.
                    ThemeFontHelper.applyFontIndex(holder.label, 1, -1);
                }
                else {
                    ((SFRTextView) holder.label).refreshFont();
                }
            }
        }
    }
}
