/*
 * Drives a tabbed remote-control panel whose pages follow the set-top box state reported by a
 * session manager. The constructor builds every page screen once, an argument bundle per state,
 * and the power-off dialog. The first createScreen builds the pager view, wires toolbar commands
 * to the remote control, lays out the searching page and subscribes to state events. Each event
 * goes through switchState, which rebuilds tabs and toolbar only when the state changes and pushes
 * live or VOD session data on every event. onTitleChanged tears the view down and forgets the last
 * state, so the next layout starts over.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.PanelStateManager.PanelListener;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.theme.widget.ThemeToast;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcCommand.RcKeyCode;
import com.welvelia.android.tv.model.remote.RcCommand.RcPressType;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.report.Report.ReportKey;
import com.welvelia.android.tv.model.report.Report.ReportType;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.StbController;
import com.welvelia.android.tv.root.data.source.StbController.StateListener;
import com.welvelia.android.tv.root.data.source.StbController.StbState;
import com.welvelia.android.tv.root.data.account.StbSessionManager;
import com.welvelia.android.tv.root.view.screen.TabPageView;
import com.welvelia.android.tv.root.view.screen.TabPageView.TabListener;
import com.welvelia.android.tv.service.RemoteControl;

/**
 * Volet télécommande à onglets
 */
public class CompanionTabController extends PagerController2 implements PanelListener, StateListener, TabListener {
   private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompanionTabController.class);

   /**
    * Page that selectTab moves to after the three-tab layout is built; 0 is the remote tab, the
    * first one added there.
    */
   protected int defaultPageIndex = 0;

   protected int alternatePageIndex = 1;

   private enum CompanionTab {
      REMOTE, CURRENT_SESSION, CHANNELS, SHORTCUTS;
   }

   /**
    * Last state applied by switchState; null makes the next state, whatever it is, rebuild tabs
    * and toolbar. Reset by onTitleChanged.
    */
   protected StbState companionStatus = null;

   /**
    * Source of box state events and of the live and VOD sessions; started and stopped by the
    * lifecycle callbacks below.
    */
   private final StbController companionSessions;

   /**
    * One screen instance serves the searching, no-box, box-off and error pages; only the bundle
    * given to addTab differs, and each TabPage copies it.
    */
   protected final CompanionDefaultScreen searchingScreen;

   protected final Bundle searchingBundle;

   protected final Bundle noStbBundle;

   protected final Bundle stbOffBundle;

   protected final Bundle errorBundle;

   protected final CompanionRemoteScreen remoteScreen;

   protected final Bundle remoteBundle;

   protected final CompanionController2 currentSessionScreen;

   protected final Bundle liveSessionBundle;

   protected final CompanionVodScreen vodSessionScreen;

   protected final Bundle vodSessionBundle;

   private final CompanionDefaultScreen noSessionScreen;

   protected final Bundle noSessionBundle;

   protected final CompanionPresenter channelsScreen;

   protected final Bundle shortcutsBundle;

   protected final CompanionShortcutsScreen shortcutsScreen;

   /**
    * Remote control used to send key commands; assigned at the end of the constructor, and the
    * dialog listener reads it only when clicked.
    */
   protected RemoteControl stbController;

   /**
    * Confirmation shown before powering off a box whose remote is ready; its OK button sends the
    * command.
    */
   private MessageProgressDialog powerOffDialog;

   public CompanionTabController(ActivityHost activity, Bundle args) {
      super(activity, args);
      companionSessions = StbSessionManager.getInstance((SFRTvApplication) app);

      searchingScreen = new CompanionDefaultScreen((ActivityHost) this.activity, null);
      searchingBundle = new Bundle();
      searchingBundle.putString("bundle_key_companion_status", StbState.SEARCHING_STB.name());

      noStbBundle = new Bundle();
      noStbBundle.putString("bundle_key_companion_status", StbState.NO_STB.name());

      stbOffBundle = new Bundle();
      stbOffBundle.putString("bundle_key_companion_status", StbState.STB_OFF.name());

      errorBundle = new Bundle();
      errorBundle.putString("bundle_key_companion_status", StbState.STB_IN_ERROR_STATE.name());

      remoteScreen = new CompanionRemoteScreen((ActivityHost) this.activity, null);
      remoteBundle = new Bundle();

      currentSessionScreen = new CompanionController2((ActivityHost) this.activity, null);
      liveSessionBundle = new Bundle();
      liveSessionBundle.putBoolean("tca_bkb_eau", false);
      liveSessionBundle.putBoolean("watchOnDevice", true);
      liveSessionBundle.putBoolean("showRemote", true);
      liveSessionBundle.putBoolean("tca_bkb_dtu", true);

      vodSessionScreen = new CompanionVodScreen((ActivityHost) this.activity, null);
      vodSessionBundle = new Bundle();
      vodSessionBundle.putBoolean("tca_bkb_eau", false);
      vodSessionBundle.putBoolean("tca_bkb_dtu", true);
      vodSessionBundle.putBoolean("showRemote", true);

      noSessionScreen = new CompanionDefaultScreen((ActivityHost) this.activity, null);
      noSessionBundle = new Bundle();
      noSessionBundle.putString("bundle_key_companion_status", StbState.STB_ON_NO_SESSION.name());
      noSessionBundle.putBoolean("tca_bkb_dtu", true);

      channelsScreen = new CompanionPresenter((ActivityHost) this.activity, null);

      shortcutsBundle = new Bundle();
      // The shortcuts page is only added for this decoder type, so the type is fixed here instead
      // of being set per state.
      shortcutsBundle.putString("bundle_key_stb_type", DecoderType.DECODEUR_FIBRE_ONE_BOX.name());
      shortcutsScreen = new CompanionShortcutsScreen((ActivityHost) this.activity, null);

      powerOffDialog = new MessageProgressDialog(this.activity);
      powerOffDialog.setTitle(R.string.companion_poweroff_dialog_title);
      // The negative slot carries OK: the dialog is dismissed first, then a POWER release is sent;
      // if sending throws, the exception is swallowed and no toast appears.
      powerOffDialog.setNegativeButton(R.string.theme_btn_ok, new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            try {
               powerOffDialog.dismiss();
               stbController.sendCommand(new RcCommand(RcKeyCode.POWER, RcPressType.RELEASE));
               ThemeToast.create(CompanionTabController.this.activity, R.string.companion_powering_off_toast_msg, 1)
                         .show();
            } catch (RemoteControl.RemoteControlException ex) {
            }
         }
      });
      powerOffDialog.setPositiveButton(R.string.theme_btn_cancel, new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            powerOffDialog.dismiss();
         }
      });

      stbController = ((SFRTvApplication) app).getServiceProvider().getRemoteControl();
   }

   @Override
   public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args) {
      return createScreen(inflater, parent, path, args);
   }

   /**
    * Records a companion-home view event on every call, but builds the view, menu handler and
    * subscriptions only when no view exists; later calls just return the existing view.
    */
   @Override
   public TabPageView createScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args) {

      ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
            .setType(ReportType.VIEW)
            .setKey(ReportKey.VIEW_COMPANION_HOME)
            .build());

      if (screen == null) {
         // The base class creates the TabPageView and an adapter over the current tab list.
         screen = super.createScreen(inflater, parent, path, args);

         ((TabPageView) screen).setMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
               boolean res = true;
               try {
                  // Power asks for confirmation only when the remote reports ready; otherwise the
                  // command is sent at once, with no dialog.
                  if (item.getItemId() == R.id.companion_menu_power) {
                     if (stbController.isReady()) {
                        powerOffDialog.show();
                     } else {
                        stbController.sendCommand(new RcCommand(RcKeyCode.POWER, RcPressType.RELEASE));
                     }
                  } else if (item.getItemId() == R.id.companion_menu_mute) {
                     stbController.sendCommand(new RcCommand(RcKeyCode.VOLUME_MUTE, RcPressType.RELEASE));
                  } else if (item.getItemId() == R.id.companion_menu_home) {
                     stbController.sendCommand(new RcCommand(RcKeyCode.HOME, RcPressType.RELEASE));
                  } else {
                     // Items not handled here go to the activity, whose result is returned.
                     res = activity.onOptionsItemSelected(item);
                  }
               } catch (RemoteControl.RemoteControlException e) {
                  // A failed send reports the click as unhandled.
                  res = false;
               }
               return res;
            }
         });
         // Lays out the searching page with no decoder type before subscribing below; state events
         // then replace it once switchState receives a different state.
         switchState(StbState.SEARCHING_STB, DecoderType.NONE);
         companionSessions.addStateListener(this);
         ((MainView) activity).getThemeHelper().getBezelHelper().addListener(this);
      }
      return (TabPageView) screen;
   }

   @Override
   public void onPositionChanged(PanelPosition panelPosition) {
      // Only a move to INNER_RIGHT, the position resolvePanel returns for this controller, stops
      // the session manager; other positions are ignored.
      switch (panelPosition) {
         case INNER_RIGHT:
            companionSessions.stop();
            break;
         default:
            break;
      }
   }

   @Override
   public void onTitleChanged(String newTitle) {
      // Before the base class drops the view, this controller leaves the bezel helper and the page
      // view is released.
      if (screen != null) {
         ((MainView) activity).getThemeHelper().getBezelHelper().removeListener(this);
         ((TabPageView) screen).release();
      }
      super.onTitleChanged(newTitle);
      // Restarts the session manager and clears the remembered state, so the next layout is
      // rebuilt from scratch whatever state comes first.
      companionSessions.start();
      companionStatus = null;
   }

   @Override
   public String[] requiredPermissions() {
      return new String[] { "/companion/tab_controller" };
   }

   @Override
   public PanelPosition resolvePanel(String arg0, Bundle arg1) {
      return PanelPosition.INNER_RIGHT;
   }

   @Override
   public void onStateChanged(StbState newState, DecoderType stbType) {
      switchState(newState, stbType);
   }

   private void switchState(final StbState newState, final DecoderType stbType) {

      // Tabs and toolbar are rebuilt only on a change of state; a new decoder type with the same
      // state keeps the old layout. Example: SEARCHING_STB then STB_ON_LIVE_SESSION rebuilds, and
      // a second STB_ON_LIVE_SESSION only refreshes the session page.
      if (companionStatus == null || (companionStatus != null && companionStatus != newState)) {
         showTabs(newState, stbType);
         refreshScreen(newState, stbType);
      }
      // Runs on every event, so a channel or VOD change within the same state still reaches its
      // page.
      updateSessionScreen(newState, stbType);

      // Recorded even when no view exists, in which case showTabs did nothing.
      companionStatus = newState;
   }

   private void showTabs(StbState newState, DecoderType stbType) {
      // Without a view nothing is laid out; tabs is cleared first because addTab only appends.
      if (screen != null) {
         tabs.clear();
         // This decoder type always gets the single no-box page whatever the state, and
         // onPageSelected is not called.
         if (stbType == DecoderType.DECODEUR_DSL_STB7) {
            addTab(searchingScreen, noStbBundle, "/companion/default", null);
            pagerAdapter.setTabs(tabs);
            pagerAdapter.notifyDataSetChanged();
         } else {
            switch (newState) {
               case SEARCHING_STB:
                  addTab(searchingScreen, searchingBundle, "/companion/default", null);
                  break;
               case NO_STB:
                  addTab(searchingScreen, noStbBundle, "/companion/default", null);
                  break;
               case STB_OFF:
                  addTab(searchingScreen, stbOffBundle, "/companion/default", null);
                  break;
               case STB_IN_ERROR_STATE:
                  addTab(searchingScreen, errorBundle, "/companion/default", null);
                  break;
               case STB_ON:
               case STB_ON_LIVE_SESSION:
               case STB_ON_VOD_SESSION:
               case STB_ON_NO_SESSION:
                  // States where the box is on need a ready remote for the decoder tabs; until
                  // then the box-off page is shown. States not listed add no tab at all.
                  if (stbController.isReady()) {
                     showDecoderTabs(newState, stbType);
                  } else {
                     addTab(searchingScreen, stbOffBundle, "/companion/default", null);
                  }
            }
            // Publishes the new list; because the adapter returns POSITION_NONE, every page is
            // destroyed and rebuilt. onPageSelected then reads the kept index against the new
            // tabs, hiding and showing that page and setting the scroll lock.
            pagerAdapter.setTabs(tabs);
            pagerAdapter.notifyDataSetChanged();
            onPageSelected(getCurrentTab());
         }
      }
   }

   protected void showDecoderTabs(StbState state, DecoderType decoderType) {
      // Set before addTab because TabPage copies the bundle when built; a later put would not
      // reach the remote page.
      remoteBundle.putString("bundle_key_stb_type", decoderType.name());
      // Each rebuild resets the remote page to numeric input.
      remoteScreen.setInputMode(CompanionRemoteScreen.InputMode.NUMPAD);
      switch (decoderType) {
         // This type gets four tabs: remote, a session page picked by state (live, VOD or none),
         // channels and shortcuts, and the selected index is left as it was.
         case DECODEUR_FIBRE_ONE_BOX:
            addTab(remoteScreen, remoteBundle, "/companion/remote",
                  activity.getString(R.string.companion_remote_title));
            switch (state) {
               case STB_ON_LIVE_SESSION: {
                  addTab(currentSessionScreen, liveSessionBundle, "/companion/current_session2",
                        activity.getString(R.string.companion_current_session_title));
                  break;
               }
               case STB_ON_VOD_SESSION: {
                  addTab(vodSessionScreen, vodSessionBundle, "/companion/current_vod_session",
                        activity.getString(R.string.companion_current_session_title));
                  break;
               }
               default: {
                  addTab(noSessionScreen, noSessionBundle, "/companion/current_session2",
                        activity.getString(R.string.companion_current_session_title));
                  break;
               }
            }
            addTab(channelsScreen, null, "/companion/channels",
                  activity.getString(R.string.companion_channels_title));

            addTab(shortcutsScreen, shortcutsBundle, "/companion/shortcuts",
                  activity.getString(R.string.companion_shortcuts_title));
            break;
         // Other types get three tabs, with the session page picked by whether the manager holds a
         // live session rather than by state; page defaultPageIndex is then selected.
         default:
            addTab(remoteScreen, remoteBundle, "/companion/remote",
                  activity.getString(R.string.companion_remote_title));
            if (companionSessions.getLiveSession() != null) {
               addTab(currentSessionScreen, liveSessionBundle, "/companion/current_session2",
                     activity.getString(R.string.companion_current_session_title));
            } else {
               addTab(noSessionScreen, noSessionBundle, "/companion/current_session2",
                     activity.getString(R.string.companion_current_session_title));
            }
            addTab(channelsScreen, null, "/companion/channels",
                  activity.getString(R.string.companion_channels_title));
            selectTab(defaultPageIndex);
            break;
      }
   }

   private void updateSessionScreen(final StbState newState, DecoderType stbType) {
      // Only the live and VOD states push session data; other states leave the pages untouched.
      // The live session goes to both the session page and the channels page.
      switch (newState) {
         case STB_ON_LIVE_SESSION:
            currentSessionScreen.updateChannel(companionSessions.getLiveSession(), stbType);
            channelsScreen.handleRemoteCommand(companionSessions.getLiveSession());
            break;
         case STB_ON_VOD_SESSION:
            vodSessionScreen.onSessionChanged(companionSessions.getVodSession(), stbType);
            break;
         default:
            break;
      }
   }

   private void refreshScreen(final StbState newState, DecoderType stbType) {
      // Menu items depend on state, decoder type and remote readiness; the page indicator shows
      // only with more than one tab, e.g. hidden for the single no-box page, shown for the four
      // DECODEUR_FIBRE_ONE_BOX tabs.
      if (screen != null) {
         ((TabPageView) screen).updateMenuItems(newState, stbType, stbController.isReady());
         ((TabPageView) screen).setIndicatorVisible(tabs.size() > 1);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // Called on resume (resumeAll): the tabs resume first, through super; while the view
      // exists the controller registers again as state listener, then the box is searched.
      if (screen != null) {
         companionSessions.addStateListener(this);
      }
      // Stopped only after every tab received the call through super.
      companionSessions.stop();
   }

   @Override
   public void onShow() {
      super.onShow();
      // Tabs are shown first, then the session manager starts.
      companionSessions.start();
   }

   @Override
   public void onHide() {
      super.onHide();

      // Each screen is hidden directly, including those not in the current tab list; screens in
      // the list get onHide twice, once through super.
      searchingScreen.onHide();
      remoteScreen.onHide();
      currentSessionScreen.onHide();
      vodSessionScreen.onHide();
      noSessionScreen.onHide();
      channelsScreen.onHide();
      shortcutsScreen.onHide();

      // Like onShow and onTitleChanged, hiding starts the session manager.
      companionSessions.start();
   }

   @Override
   public void onNavigateBack() {
      // Uses the router instead of the theme helper navigation of the base class.
      getRouter().goBack();
   }

}
