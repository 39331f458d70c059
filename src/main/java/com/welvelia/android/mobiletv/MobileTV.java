/*
 * The main activity of the TV app. It builds a theme-driven page host (TvBundleHelper) that turns
 * navigation URIs into screens through a tablet or phone factory, both of which fall back to the
 * shared routes in PageFactory. Lifecycle callbacks are forwarded to that host, to the application
 * object and to the playback, cast and stream-protection services. The active flag is set by
 * reset() and cleared by onDestroy(); until it is set, account errors are stored in pendingChannel
 * and replayed by reset(), and onNewIntent ignores new intents. Failures in onCreate and uncaught
 * exceptions end in a crash dialog and a process kill, while setFullscreen wipes session data and
 * schedules a restart through AlarmManager.
 */
package com.welvelia.android.mobiletv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.cast.MediaInfo;
import com.welvelia.android.accounts.login.callbacks.LoginComponentProvider;
import com.welvelia.android.cast.ui.CastFtuOverlay;
import com.welvelia.android.cast.ui.CastMediaInfoFactory;
import com.welvelia.android.cast.ui.CastPlayServicesDialog;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.AppDialog;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.screen.ScreenProvider;
import com.welvelia.android.mobiletv.alert.AlertRouter;
import com.welvelia.android.mobiletv.appmanager.ModuleFactory;
import com.welvelia.android.mobiletv.otg.OtgInitializer;
import com.welvelia.android.mobiletv.otg.SignOnManager;
import com.welvelia.android.mobiletv.settings.notifications.NotificationsSettingsController;
import com.welvelia.android.mobiletv.settings.notifications.NotificationsWizardConfig;
import com.welvelia.android.services.lib.view.account.AccountLoginView;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.ScreenFactory;
import com.welvelia.android.theme.common.view.ViewCallbacks;
import com.welvelia.android.theme.common.view.fragment.StartController;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.PanelStateManager;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.helper.TvBundleHelper;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.ResultCallback2;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.radio.RadioService;
import com.welvelia.android.tv.root.data.account.AccountProvider;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.helpers.ErrorHandler2;
import com.welvelia.android.tv.root.helpers.SearchBarController;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.root.view.actionbar.ActionBarHelper;
import com.welvelia.android.tv.root.view.controller.AccountController;
import com.welvelia.android.tv.root.view.controller.AccountLoginFragment;
import com.welvelia.android.tv.root.view.controller.AttachedDevicesPresenter;
import com.welvelia.android.tv.root.view.controller.BackgroundSettingsPresenter;
import com.welvelia.android.tv.root.view.controller.BandwidthTestPresenter;
import com.welvelia.android.tv.root.view.controller.BezelHubScreen;
import com.welvelia.android.tv.root.view.controller.CompanionController;
import com.welvelia.android.tv.root.view.controller.CompanionTabController;
import com.welvelia.android.tv.root.view.controller.DownloadSettingsPresenter;
import com.welvelia.android.tv.root.view.controller.ErrorScreenController;
import com.welvelia.android.tv.root.view.controller.FavoriteChannelsController;
import com.welvelia.android.tv.root.view.controller.ForgotPasswordPage;
import com.welvelia.android.tv.root.view.controller.GuideController;
import com.welvelia.android.tv.root.view.controller.ImageViewerScreen;
import com.welvelia.android.tv.root.view.controller.ImageViewerTabScreen;
import com.welvelia.android.tv.root.view.controller.LiveTvFragment;
import com.welvelia.android.tv.root.view.controller.LoginHelpPage;
import com.welvelia.android.tv.root.view.controller.MediaCenterScreen;
import com.welvelia.android.tv.root.view.controller.MediaPlayerFragment;
import com.welvelia.android.tv.root.view.controller.MediaServerScreen;
import com.welvelia.android.tv.root.view.controller.MyContentScreen;
import com.welvelia.android.tv.root.view.controller.NewsFragment;
import com.welvelia.android.tv.root.view.controller.NewsScreen;
import com.welvelia.android.tv.root.view.controller.OptionCategoryFragment;
import com.welvelia.android.tv.root.view.controller.OptionItemScreen;
import com.welvelia.android.tv.root.view.controller.OptionsScreen;
import com.welvelia.android.tv.root.view.controller.ProgramDetailController;
import com.welvelia.android.tv.root.view.controller.PvrRecordsScreen;
import com.welvelia.android.tv.root.view.controller.PvrScheduleRecordController;
import com.welvelia.android.tv.root.view.controller.PvrScreen;
import com.welvelia.android.tv.root.view.controller.RadioController;
import com.welvelia.android.tv.root.view.controller.ReinitController;
import com.welvelia.android.tv.root.view.controller.ReplayCategoryFragment;
import com.welvelia.android.tv.root.view.controller.ReplayCategoryScreen;
import com.welvelia.android.tv.root.view.controller.ReplayHubController;
import com.welvelia.android.tv.root.view.controller.ReplayHubScreen;
import com.welvelia.android.tv.root.view.controller.ReplayItemFragment;
import com.welvelia.android.tv.root.view.controller.ReplayItemScreen;
import com.welvelia.android.tv.root.view.controller.RestartController;
import com.welvelia.android.tv.root.view.controller.SearchController;
import com.welvelia.android.tv.root.view.controller.SettingsAlertController;
import com.welvelia.android.tv.root.view.controller.SettingsHomeController;
import com.welvelia.android.tv.root.view.controller.SettingsStorageController;
import com.welvelia.android.tv.root.view.controller.TabbedAttachedDevicesPresenter;
import com.welvelia.android.tv.root.view.controller.GuideController2;
import com.welvelia.android.tv.root.view.controller.ReplayCategoryScreen2;
import com.welvelia.android.tv.root.view.controller.SearchView2;
import com.welvelia.android.tv.root.view.controller.VersionController;
import com.welvelia.android.tv.root.view.controller.VideoModeController;
import com.welvelia.android.tv.root.view.controller.VodCategoryPage;
import com.welvelia.android.tv.root.view.controller.VodCategoryView;
import com.welvelia.android.tv.root.view.controller.VodDetailPresenter;
import com.welvelia.android.tv.root.view.controller.VodGenericItemsController;
import com.welvelia.android.tv.root.view.controller.VodHomeController;
import com.welvelia.android.tv.root.view.controller.VodHubView;
import com.welvelia.android.tv.root.view.controller.VodItemListPage;
import com.welvelia.android.tv.root.view.controller.VodItemsView;
import com.welvelia.android.tv.root.view.controller.VodNcItemPresenter;
import com.welvelia.android.tv.root.view.controller.VodNcTabScreen;
import com.welvelia.android.tv.root.view.controller.VodTabView;
import com.welvelia.android.tv.root.view.controller.ZiveWebviewPage;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.vodnc.provider.VodNcGlobals;
import com.welvelia.android.util.DisplayUtils;
import com.welvelia.android.util.device.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements the system UI visibility listener so that the decor view, which onResume wires to
 * this activity, can hand visibility changes on to the theme host.
 */
public class MobileTV extends AppCompatActivity implements View.OnSystemUiVisibilityChangeListener, ThemeHost,
		ViewCallbacks, MainView {
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(MobileTV.class);

	/** SFR application object. */
	private SFRTVApplication application;
	/** The theme-aware page. */
	private TvBundleHelper themeHelper;
	/** The action bar. */
	private ActionBarHelper.ActionBarController actionBarHelper;
	/** The toolbar. */
	private Toolbar toolbar;
	/** The search query listener */
	private MainView.TitleListener searchListener;
	/** The default exception handler */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	/** The voice recognition result listener */
	private MainView.SubtitleListener voiceResultListener;
	/** Menu options. */
	Menu optionsMenu = null;
	/** Chromecast menu item. */
	MenuItem mediaRouteMenuItem = null;
	// Whether the main screen has been set up
	private boolean active = false;

	// Page factories
	private ScreenProvider tabletPageFactory = new PageFactory(this) {
		// Tablet routes, checked before the shared PageFactory routes. Each call builds a new
		// screen instance, so navigating to the same URI twice gives two separate screens.
		@Override
		public KeyHandlingScreen findScreen(String uri) {
			KeyHandlingScreen page = null;
			switch (uri) {
				case "/news":
					page = new NewsScreen(MobileTV.this, null);
					break;
				case "/guide":
					page = new GuideController2(MobileTV.this, null);
					break;
				case "/vod/hub":
					page = new VodHubView(MobileTV.this, null);
					break;
				case "/vod/tab/category":
				// On tablets these four URIs all open the same tabbed view, while the phone
				// factory maps each of them to its own controller.
				case "/vodnctab":
				case "/vod/generic/items":
				case "/content/tab":
					page = new VodTabView(MobileTV.this, null);
					break;
				case "/replay/hub":
					page = new ReplayHubScreen(MobileTV.this, null);
					break;
				case "/replay/tab/category":
					page = new ReplayCategoryScreen2(MobileTV.this, null);
					break;
				case "/companion/tab_controller":
					page = new CompanionController(MobileTV.this, null);
					break;
				case "/search":
					page = new SearchView2(MobileTV.this, null);
					break;
				default:
					// Any URI not listed here goes to PageFactory.findScreen, which holds the
					// routes common to both form factors.
					page = super.findScreen(uri);
					break;
			}
			return page;
		}

	};
	/**
	 * Phone routes are finer grained than the tablet ones, for example /guide/program and
	 * /replay/item. On a tablet those URIs are not matched by the tablet switch and fall through
	 * to the shared factory instead.
	 */
	private ScreenProvider phonePageFactory = new PageFactory(this) {
		@Override
		public KeyHandlingScreen findScreen(String uri) {
			KeyHandlingScreen page = null;
			switch (uri) {
				case "/news":
					page = new NewsFragment(MobileTV.this, null);
					break;
				case "/guide":
					page = new GuideController(MobileTV.this, null);
					break;
				case "/guide/program":
					page = new ProgramDetailController(MobileTV.this, null);
					break;
				case "/replay/hub":
					page = new ReplayHubController(MobileTV.this, null);
					break;
				case "/replay/tab/category":
					page = new ReplayCategoryScreen(MobileTV.this, null);
					break;
				case "/replay/leaf_category":
					page = new ReplayCategoryFragment(MobileTV.this, null);
					break;
				case "/replay/tab/item":
					page = new ReplayItemScreen(MobileTV.this, null);
					break;
				case "/replay/item":
					// This screen is the only one here that is built with a third constructor
					// argument, which is also passed as null.
					page = new ReplayItemFragment(MobileTV.this, null, null);
					break;
				case "/vod/hub":
					page = new VodHomeController(MobileTV.this, null);
					break;
				case "/vod/tab/category":
					page = new VodCategoryPage(MobileTV.this, null);
					break;
				case "/vod/tab/item":
					page = new VodItemListPage(MobileTV.this, null);
					break;
				case "/vod/category/espots":
					page = new VodCategoryView(MobileTV.this, null);
					break;
				case "/vod/nc/item":
					page = new VodNcItemPresenter(MobileTV.this, null);
					break;
				case "/vod/sfr/item":
					page = new VodDetailPresenter(MobileTV.this, null);
					break;
				case "/vodnctab":
					page = new VodNcTabScreen(MobileTV.this, null);
					break;
				case "/vod/category/items":
					page = new VodItemsView(MobileTV.this, null);
					break;
				case "/vod/generic/items":
					page = new VodGenericItemsController(MobileTV.this, null);
					break;
				case "/content/tab":
					page = new MyContentScreen(MobileTV.this, null);
					break;
				case "/companion/tab_controller":
					page = new CompanionTabController(MobileTV.this, null);
					break;
				case "/search":
					page = new SearchController(MobileTV.this, null);
					break;
				default:
					page = super.findScreen(uri);
					break;
			}
			return page;
		}

	};
	/**
	 * Registered with the bezel helper in reset(). The toolbar is shown only when the panel moves
	 * to INNER_RIGHT and hidden for every other position except OUTER, which leaves the toolbar as
	 * it was.
	 */
	private PanelStateManager.PanelListener bezelListener = new PanelStateManager.PanelListener() {
		@Override
		public void onPositionChanged(KeyHandlingScreen.PanelPosition position) {
			switch (position) {
				case INNER_RIGHT:
					setToolbarVisible(true);
					break;
				case OUTER:
					// Do nothing
					break;
				default:
					setToolbarVisible(false);
					break;
			}
		}

	};

	// Pending intent
	private String pendingUrl = null;
	private Bundle savedExtras = new Bundle();
	/**
	 * Error type of the last account error that arrived while the activity was not active.
	 * clearPendingIfMatch compares it against the kinds it is given.
	 */
	private ServiceException.ErrorType lastChannelKind = null;
	/**
	 * Account error kept while the activity was not active. reset() shows it once the main screen
	 * is set up.
	 */
	private AccountService2.AccountException pendingChannel = null;

	/**
	 * Listener passed to loadActiveAccounts in onResume. Its switch has only a default branch, so
	 * every event type returns without any effect.
	 */
	private EventListener2 emptyListener = new EventListener2() {

		@Override
		public void onEvent(EventListener2.EventType type, String details) {
			// Events are not handled here
			switch (type) {
				default:
					return;
			}
		}

	};

	// Progress count
	AtomicInteger progressCount = new AtomicInteger(0);

	/**
	 * The constructor stores the previous default handler in the activity field. Because the
	 * argument to setDefaultUncaughtExceptionHandler is built before that call runs, it captures
	 * the handler that was in place before this one, and onDestroy and showCrashDialog later
	 * restore it.
	 */
	public class UncaughtHandler implements Thread.UncaughtExceptionHandler {
		public UncaughtHandler(Context context) {
			defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			// Reports the failure as an uncaught-exception error event. showCrashDialog then kills
			// the process, so this method does not return to the failing thread.
			application.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.ERROR)
					.setKey(Report.ReportKey.ERROR_UNCAUGHT_EXCEPTION).setError(e).build());
			showCrashDialog(e);
		}

	}

	/**
	 * Returns the same host object as getBundleHelper(), exposed through the BezelThemeDelegate
	 * type that the ThemeHost interface requires.
	 */
	@Override
	public BezelThemeDelegate getThemeHelper() {
		return getBundleHelper();
	}

	@Override
	public void setToolbarVisible(boolean visible) {
		// Used by bezelListener to show or hide the toolbar as the panel moves.
		themeHelper.setToolbarShown(visible);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both Exception and OutOfMemoryError are caught at the end of this block. Each goes to
        // reportError, which ends the process, so a half-built activity is not left running.
        try {
            // Create the exception handler
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(this));
            // Setup the progress bar
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            super.onCreate(savedInstanceState);
            application = (SFRTVApplication) getApplication();
            if (!AppConfig2.legacyAndroid) {
                // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is
                // skipped when AppConfig2.legacyAndroid is set.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            android.support.design.widget.WindowBackgroundManager.of(this).attachWindow(getWindow());
            // Start the stats reporter
            application.getTaskExecutor().start();
            // Construct the page
            themeHelper = (TvBundleHelper) TvBundleHelper.createPage(this, savedInstanceState, R.id.main_content, true);
            // Set factories
            if (SystemBarPadding.isTablet(this)) {
                // The factory is chosen once, when the activity is created. onConfigurationChanged
                // only forwards the new configuration and does not swap providers.
                themeHelper.setProvider(tabletPageFactory);
            } else {
                themeHelper.setProvider(phonePageFactory);
            }
            // Layout
            refreshTheme();
            // The bezel stays static until reset() calls unlockBezel once the main screen is
            // ready.
            lockBezel();
            actionBarHelper = ActionBarHelper.create(this);
            // Initialize the base content
            setContentView(R.layout.main);
            // Attach the toolbar/action bar
            toolbar = (Toolbar) findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getString(R.string.app_name));
            android.support.design.widget.WindowBackgroundManager.of(this).attachWindow(getWindow());
            // Create the 'wizard' entry point
            NotificationsWizardConfig wizard = new NotificationsWizardConfig(this, null, true, false);
            ModuleFactory moduleFactory = new ModuleFactory(application, wizard, this);
            // The same wizard object is registered with the host as a screen and also handed to
            // the application together with the module factory.
            themeHelper.register(new KeyHandlingScreen[]{wizard});
            application.attachModules(moduleFactory, wizard);
            // Do not show action bar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The action bar stays hidden during startup; reset() shows it again.
                actionBar.hide();
            }
            // Marks this activity as the active one on the application object before the database
            // is prepared.
            application.setActivityActive(this, true);
            // Initialize db
            initDatabase();
        } catch (Exception e) {
            reportError(e);
        } catch (OutOfMemoryError e) {
            reportError(e);
        }
    }

	/**
	 * Loads the SQLCipher native libraries, which must happen before any database is opened. It
	 * then opens or creates the encrypted database with the key from the client configuration and
	 * closes it at once, so the file exists for later users. Any exception here is ignored and
	 * startup continues.
	 */
	private void initDatabase() {
		try {
			SQLiteDatabase.loadLibs(this);
			// Create the database
			String dbName = "VODNCE.db";
			File psqDbFile = getDatabasePath(dbName);
			String psqDbPath = psqDbFile.getPath();
			File psqDbDir = new File(psqDbPath);
			// When no file exists at the path yet, the parent directories are created so that
			// openOrCreateDatabase can create the file.
			if (!psqDbDir.exists()) {
				psqDbDir.getParentFile().mkdirs();
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(psqDbPath, VodNcGlobals.clientConfig.getDatabaseKey(), null);
			db.close();
		} catch (Exception ignored) {

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The host's own onCreate runs here, after setContentView in onCreate. The start screen
		// registered under /theme/start is read back as a StartController and restores its splash
		// state from the same saved bundle.
		themeHelper.onCreate(savedInstanceState);
		StartController splash = (StartController) themeHelper.getFragment("/theme/start");
		splash.restoreSplash(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the new configuration to the host; the page factory chosen in onCreate stays
		// the same.
		themeHelper.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		// The host is registered before the application is told the activity started. onStop
		// undoes this in reverse order.
		themeHelper.register();
		application.onActivityStarted(this);
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Resume new player
		try {
			// Stream protection resumes before super.onResume. A ServiceException is ignored so
			// the rest of the resume still runs.
			application.getServiceProvider().getStreamProtection().resume();
		} catch (ServiceException ignored) {
		}
		super.onResume();
		// Register cast and join in
		if (application.getServiceProvider().getFeatureConfig().isChromecastEnabled()) {
			application.getServiceProvider().getCastService().getCastState();
			// Here we connect application listener + check google services
			CastPlayServicesDialog.registerConsumer(true, this);
			CastPlayServicesDialog.checkPlayServices(false, this);
		}
		// Routes system UI visibility changes to onSystemUiVisibilityChange, which passes them to
		// the host.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
		// The player's wake lock is reapplied on resume and released in onPause, in both cases only
		// while isReady() reports it kept awake.
		if (application.getServiceProvider().getPlaybackService().isReady()) {
			application.getServiceProvider().getPlaybackService().setFlags(true, false);
		}

		// Account manager
		AccountRepository.getInstance(application).loadActiveAccounts(emptyListener,
				new ValueCallback<List<Subscription>, AccountService2.AccountValidationException>() {

			// Sign-on is attempted only when at least one active subscription came back. The OTG
			// initializer runs in both cases, as it also does in onError.
			@Override
			public void onValue(List<Subscription> accounts) {
				if (!accounts.isEmpty()) {
					SignOnManager.getInstance(application.getServiceProvider()).signOn((ResultCallback2) null);
				}
				OtgInitializer.getInstance(application.getServiceProvider()).initialize((ResultCallback2) null);
			}

			// Each account error goes through handleAccountError. If the activity is not active
			// yet, each call overwrites the stored error, so only the last one in the list is
			// kept.
			@Override
			public void onError(AccountService2.AccountValidationException exception) {
				// Handle one by one active accounts
				for (AccountService2.AccountException accountError : exception.getErrors()) {
					handleAccountError(accountError);
				}
				// Initialize the OTG
				OtgInitializer.getInstance(application.getServiceProvider()).initialize((ResultCallback2) null);
			}
		});
		// Forward
		application.onActivityResumed(this);
		// Screens resume only after the application has been told the activity resumed.
		themeHelper.resumeAll();
	}

	/**
	 * True from the first reset() until onDestroy.
	 */
	@Override
	public boolean isReady() {
		return active;
	}

	/**
	 * Shows the error now when the main screen is set up, and otherwise stores it. For example, if
	 * errors A and then B arrive before reset(), only B is kept and shown by reset().
	 */
	public void handleAccountError(AccountService2.AccountException accountException) {
		if (active) {
			ErrorHandler2 handler = new ErrorHandler2(this, application, null, null);
			handler.handleAccountError(null, accountException);
		} else {
			lastChannelKind = accountException.getErrorType();
			pendingChannel = accountException;
		}
	}

	/**
	 * Drops the pending URL and pending account error when the stored error type equals any of the
	 * given kinds. For example, with a stored type Y and kinds (X, Y), both are cleared; with no
	 * kinds, or with nothing stored, nothing changes. lastChannelKind itself keeps its value.
	 */
	public void clearPendingIfMatch(ServiceException.ErrorType... kinds) {
		// Clear pending channel
		if (lastChannelKind != null) {
			for (ServiceException.ErrorType kind : kinds) {
				if (kind == lastChannelKind) {
					pendingUrl = null;
					pendingChannel = null;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: the cast session is disconnected and the Play Services consumer is
		// unregistered when cast is enabled.
		if (application.getServiceProvider().getFeatureConfig().isChromecastEnabled()) {
			application.getServiceProvider().getCastService().disconnect();
			CastPlayServicesDialog.registerConsumer(false, this);
		}
		themeHelper.pauseAll();
		application.onActivityPaused(this);
		// Releases the player flags that onResume set, under the same isReady() condition.
		if (application.getServiceProvider().getPlaybackService().isReady()) {
			application.getServiceProvider().getPlaybackService().setFlags(false, false);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The host unregisters first, matching onStart. The video payload is released only when
		// nothing is playing, so playback that continues in the background keeps its view. The
		// payload is cast to VideoView.
		themeHelper.unregister();
		if (!application.getServiceProvider().getPlaybackService().isPlaying()
				&& application != null) {
			if (application.getServiceProvider().getPlaybackService().getPayload() != null) {
				((VideoView) application.getServiceProvider().getPlaybackService().getPayload()).release();
			}
		}
		application.onActivityStopped(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// setBezelOpen(false) runs first so the playback flags are reset before the screens are
		// destroyed.
		setBezelOpen(false);
		themeHelper.destroyAll();
		SearchBarController.clearInstance();
		application.onActivityDestroyed(this);
		// Reset thread exception handler
		Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		// After this, account errors are stored again and new intents are ignored.
		active = false;
		application.getServiceProvider().getPlaybackService().release();
		super.onDestroy();
	}

    /**
     * MainView callback that brings up the main screen. It sets active, opens the hub list and the
     * news screen, shows any stored account error, opens the welcome account page when no account
     * is activated, and routes the launch intent's data and cast extras.
     */
    @Override
    public void reset() {
        // Set first, so any account error reported from here on is shown at once instead of being
        // stored.
        active = true;
        themeHelper.getBezelHelper().setPosition(KeyHandlingScreen.PanelPosition.INNER);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        unlockBezel();
        Bundle args = new Bundle();
        args.putBoolean("BZS.SB", false);
        application.getNavigator().navigate("/bezel/hublist", args);
        // The hub list is navigated to before the news screen, so news opens on top of the hub.
        application.getNavigator().navigate("/news");
        themeHelper.lockRightView(true);

        // Shows the account error stored while the activity was inactive, using a new
        // ErrorHandler2.
        if (pendingChannel != null) {
            ErrorHandler2 handler = new ErrorHandler2(this, application, null, null);
            handler.handleAccountError(null, pendingChannel);
        }

        // The account page is only considered once the app's configuration reports it is loaded. If no session
        // is logged in, the welcome account page opens, cast is cleared and the cast first-use
        // overlay is suppressed.
        if (isAccountReady()) {
            if (!application.getServiceProvider().getAccountService().isActivated()) {
                // Display account page
                Bundle accountArgs = new Bundle();
                accountArgs.putBoolean("BZS.SA", true);
                accountArgs.putBoolean("in_overlay", false);
                // The welcome title is built by inserting the app name into the welcome header
                // string with String.format.
                accountArgs.putString("account_screen_title",
                                      String.format(getResources().getString(R.string.account_header_title_welcome),
                                                    getResources().getString(R.string.app_name)));
                accountArgs.putString("account_screen_description",
                                      getResources().getString(R.string.account_header_description_welcome));
                application.getNavigator().navigate("/account", accountArgs);
                application.getServiceProvider().getCastService().stop();
                CastFtuOverlay.setShouldShow(this, false);
            } else {
                CastFtuOverlay.setShouldShow(this, true);
            }
        }

        themeHelper.getBezelHelper().addListener(bezelListener);

        // The launch intent is read here, after the screens are set up, so that its URI and cast
        // extras have somewhere to navigate to.
        Intent intent = getIntent();

        AlertRouter alert = new AlertRouter(createDialogFactory(), this, application);
        // The result of handleUri is not checked here. onNewIntent, by contrast, navigates to the
        // URI path itself when the router does not handle it.
        alert.handleUri(intent.getData(), null, true);

        // Cast media is looked up only when the intent carries extras; playCastMedia also needs
        // custom data before it opens anything.
        if (intent.getExtras() != null) {
            MediaInfo info = CastMediaInfoFactory.fromIntent(intent);
            if (info != null) {
                playCastMedia(info);
            }
        }
    }

	/**
	 * Builds a new MessageProgressDialog on each call; AlertRouter is given one each time it is
	 * created.
	 */
	public AppDialog createDialogFactory() {
		return new MessageProgressDialog(this);
	}

	/**
	 * Used only by reset(), to decide whether to look at the account activation state at all.
	 */
	private boolean isAccountReady() {
		// An account counts as ready once the app's configuration reports it is loaded.
		return application.getServiceProvider().getFeatureConfig().isLoaded();
	}

	/**
	 * mediaRouteMenuItem is set only when cast is enabled; enterImmersiveMode passes this field on
	 * to the cast service. The search action is attached to the same menu, and the menu is stored
	 * so that onKeyUp can tell whether it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_tv_main, menu);
		// Add the cast button
		if (application.getServiceProvider().getFeatureConfig().isChromecastEnabled()) {
			mediaRouteMenuItem = application.getServiceProvider().getCastService().getMenuItem(menu, R.id.media_route_main_menu_item);
		}
		// Store the search option
		SearchBarController.getInstance(this).attachSearch(this, menu, R.id.action_search);
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The host gets the item first. If it does not consume it, the companion item opens the
	 * companion tab screen, and the method then returns false even though it navigated.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		if (!themeHelper.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.tv_menu_companion) {
				Bundle options = new Bundle();
				options.putBoolean("BZS.OR", true);
				application.getNavigator().navigate("/companion/tab_controller", options);
			}
			consumed = false;
		}
		return consumed;
	}

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * The message is used as a navigation URI, and args are passed on as the route parameters.
	 */
	@Override
	public void showMessage(String message, Bundle args) {
		application.getNavigator().navigate(message, args);
	}

	/**
	 * The toolbar title is set through setToolbarTitle instead; this override has no effect.
	 */
	@Override
	public void setTitle(String text) {

	}

	// -- Global event handlers
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The host gets the key first. An unconsumed MENU release with repeat count 0 is consumed
		// once the options menu exists, without calling super. Other keys go to super unless the
		// activity is finishing, in which case they are reported as not consumed.
		boolean consumed = true;
		if (!themeHelper.onKeyUp(keyCode, event)) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					if (optionsMenu != null && event.getRepeatCount() == 0) {
						return consumed;
					}
					break;
				default:
					break;
			}
			consumed = isFinishing() ? false : super.onKeyUp(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Counts overlapping busy requests on the UI thread, so it can be called from any thread.
	 * getAndIncrement returns the old value, so the spinner shows only on the 0 to 1 step, and
	 * decrementAndGet hides it only on the 1 to 0 step. For example, the calls busy, busy, idle,
	 * idle give values 0 (show), 1, 1, 0 (hide). One more idle call gives -1, which resets the
	 * count to 0.
	 */
	@Override
	public void setBusy(final boolean busy) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int value = busy ? progressCount.getAndIncrement() : progressCount.decrementAndGet();
				if (value == 0) {
					setSupportProgressBarIndeterminateVisibility(busy);
				} else if (value < 0) {
					progressCount.set(0);
				}
			}
		});
	}

	/**
	 * Passes the bezel state to the playback service flags. The second argument is true here,
	 * whereas onResume and onPause pass false.
	 */
	public void setBezelOpen(boolean bezelOpen) {
		application.getServiceProvider().getPlaybackService().setFlags(bezelOpen, true);
	}

	/**
	 * Builds a new provider on each call; the shared page factory uses it for the account-update,
	 * account-confirm and forgot-password routes.
	 */
	private LoginComponentProvider createAccountManager() {
		return new AccountProvider(this, application);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * Navigates through the host directly, while most of this class goes through the application's
	 * navigator.
	 */
	public void navigateTo(String uri, Bundle params) {
		themeHelper.navigateTo(uri, params);
	}

	@Override
	public void onResult(int result) {

	}

	@Override
	public void logEvent(int level, String category, String event) {

	}

	/**
	 * Ignored until reset() has set active. Search intents go to openSearch. Any other intent is
	 * first offered to AlertRouter; if the router does not handle it and it has a URI, the intent
	 * becomes the activity's current intent and its path is opened. For example, a URI whose path
	 * is /vod/hub opens the route /vod/hub. Cast media in the extras is checked in either case.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (active) {
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				openSearch(query);
			} else {
				AlertRouter alert = new AlertRouter(createDialogFactory(), this, application);
				Bundle args = intent.getExtras();
				// Process data
				Uri uri = intent.getData();
				if (!alert.handleUri(uri, null, true) && uri != null) {
					setIntent(intent);
					navigateTo(uri.getPath(), args);
				}
				if (intent.getExtras() != null) {
					MediaInfo info = CastMediaInfoFactory.fromIntent(intent);
					if (info != null) {
						playCastMedia(info);
					}
				}
			}

		}
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	@Override
	public void addTitleListener(MainView.TitleListener searchResultListener) {
		this.searchListener = searchResultListener;
	}

	/**
	 * Clearing the listener makes openSearch fall back to opening the hub list with the query.
	 */
	@Override
	public void reload() {
		searchListener = null;
	}

	/**
	 * Hands the query to the registered title listener when there is one. Otherwise it opens the
	 * hub list with the query under the "sit" parameter.
	 */
	private void openSearch(String query) {
		if (searchListener != null) {
			searchListener.onTitleChanged(query);
		} else {
			Bundle params = new Bundle();
			params.putString("sit", query);
			navigateTo("/bezel/hublist", params);
		}
	}

	/**
	 * Each mode goes through the overridden setRequestedOrientation below, so square screens still
	 * end up in sensor landscape.
	 */
	@Override
	public void setOrientation(MainView.Orientation orientation) {
		switch (orientation) {
			case PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case SENSOR:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			default:
				break;
		}
	}

	/** Opens the screen matching the media received through a cast intent */
	private void playCastMedia(MediaInfo info) {
		// Media without custom data is ignored. Buffered streams open the media player only when a
		// bundle can be built from the cast info. Live streams take the channel from the cast
		// service rather than from the MediaInfo, and nothing opens when the cast service has no
		// channel.
		if (info != null && info.getCustomData() != null) {
			switch (info.getStreamType()) {
				case MediaInfo.STREAM_TYPE_BUFFERED:
					Bundle args = MediaPlayerFragment.bundleFromCastInfo(info);
					if (args != null) {
						application.getNavigator().navigate("/mediaplayer", args);
					}
					break;
				case MediaInfo.STREAM_TYPE_LIVE:
					// The args variable declared in the buffered case is reused here, since both
					// cases share the switch's scope.
					args = new Bundle();
					SFRChannel channel = application.getServiceProvider().getCastService().getChannel();
					if (channel != null) {
						args.putString("channelId", channel.getId());
						application.getNavigator().navigate("/live", args);
					}
					break;
				default:
					break;
			}

		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void enterImmersiveMode() {
		// Hands the stored cast menu item to the cast service; this is the only work done here.
		application.getServiceProvider().getCastService().bindMenuItem(mediaRouteMenuItem, this);
	}

	// ---- Error reporting Dialog
	public void reportError(Throwable e) {
		// Out-of-memory errors are reported under their own key and everything else as an internal
		// error. Both then go to showCrashDialog, which ends the process.
		if (e instanceof OutOfMemoryError) {
			application.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.ERROR)
                    .setKey(Report.ReportKey.ERROR_OUT_OF_MEMORY).setError(e).build());
		} else {
			application.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.ERROR)
                    .setKey(Report.ReportKey.ERROR_INTERNAL_ERROR).setError(e).build());
		}
		// Display the crash dialog itself
		showCrashDialog(e);
	}

	/**
	 * Starts the crash dialog activity with the throwable as an extra, ignoring any failure to do
	 * so. It then tells the application the activity stopped, restores the previous exception
	 * handler and kills the process. System.exit(10) runs only if killProcess returns.
	 */
	private void showCrashDialog(Throwable e) {
		try {
			// Starting dialog activity
			Intent intent = new Intent(this, UncaughtExceptionDialog.class);
			intent.putExtra(UncaughtExceptionDialog.extraThrowableKey, e);
			startActivity(intent);
		} catch (Exception ignored) {
		}
		try {
			application.onActivityStopped(this);
		} catch (Throwable t) {
		}
		// Reset the handler
		Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		// Kill the program
		Process.killProcess(Process.myPid());
		System.exit(10);
	}

	@Override
	public View findViewById(int id) {
		// Falls back to the host's views when the activity's own view tree has no view with that
		// id.
		View view = super.findViewById(id);
		return view == null ? themeHelper.getView(id) : view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The host gets the key first. An unconsumed MENU press is not passed to super, and the
		// method still returns true for it; other keys go to super.
		boolean consumed = true;
		if (!themeHelper.onKeyDown(keyCode, event)) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					break;
				default:
					consumed = super.onKeyDown(keyCode, event);
					break;
			}
		}
		return consumed;
	}

	@Override
	public void addSubtitleListener(MainView.SubtitleListener subtitleListener) {
		this.voiceResultListener = subtitleListener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Voice recognition result
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
			if (matches != null && matches.size() > 0) {
				if (voiceResultListener != null) {
					voiceResultListener.onSubtitleChanged(matches.get(0));
					voiceResultListener = null;
				}
			}
		} else {
			themeHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void unlockBezel() {
		// Lets the bezel move again; reset() calls this after the main screen is set up.
		themeHelper.setStatic(false);
	}

	public void lockBezel() {
		// Called from onCreate so the bezel stays fixed while the app starts.
		themeHelper.setStatic(true);
	}

	public void refreshTheme() {
		themeHelper.showMainLegacy();

	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// Square screens are always forced to sensor landscape, whatever orientation was asked
		// for.
		if (DisplayUtils.getScreenOrientation(this) == Configuration.ORIENTATION_SQUARE) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			super.setRequestedOrientation(requestedOrientation);
		}
	}

	/**
	 * The host created in onCreate, which stays null before that point.
	 */
	public TvBundleHelper getBundleHelper() {
		return themeHelper;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes are forwarded after the platform has handled them.
		themeHelper.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		themeHelper.handleSystemUiVisibility(visibility);
	}

	public void setToolbarTitle(String title) {
		// Relies on the toolbar found after setContentView in onCreate.
		toolbar.setTitle(title);
	}

	/**
	 * Stops the task executor, clears the session with the foreground flag set to the opposite of
	 * clearData, stops the radio service through its stop action, and restarts the app. For
	 * example, clearData true leads to onAppForeground(false).
	 */
	@Override
	public void setFullscreen(boolean clearData) {
		application.getTaskExecutor().stop();
		clearSessionData(!clearData);
		// Stop the radio service
		Intent intent = new Intent(this, RadioService.class);
		intent.setAction("com.welvelia.android.radio.action.STOP");
		startService(intent);
		// Restart the application
		restartApplication();
	}

	/**
	 * Resets application state held in memory and in storage: the foreground flag, platform mode,
	 * cast overlay flag, service provider, image memory cache and preferences. It also cancels all
	 * of this app's notifications.
	 */
	public void clearSessionData(boolean foreground) {
		// Store application-level properties
		application.onAppForeground(foreground);
		// Clear platform mode
		PlatformModeStore.clearPlatformMode(application);
		// Reset settings
		CastFtuOverlay.resetShouldShow(application);
		// Reset component context
		application.getServiceProvider().release();
		// Reset image loader (Glide clears its memory on the main thread only; the reinit runs on its own thread)
		final ImageLoader imageLoader = ImageLoader.getInstance(application);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageLoader.clearMemory();
			}
		});
		// Reset stored preferences
		Prefs.clearPrefs(application, false);
		// Reset notification manager
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels every notification posted by this app, not only those from the current session.
		nm.cancelAll();
	}

	/**
	 * Schedules this activity to start again one second from now with a one-shot pending intent,
	 * then exits the process with status 2. For example, if now() returns 1,000,000 ms, the alarm
	 * fires at 1,001,000 ms. RTC alarms do not wake the device, so on a sleeping device the
	 * restart waits until it wakes.
	 */
	public void restartApplication() {
		Intent mStartActivity = new Intent(getBaseContext(), MobileTV.class);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		int mPendingIntentId = 0;
		PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, DateUtils.now() + 1000L, mPendingIntent);
		System.exit(2);
	}

	@Override
	public SFRTvApplication getTvApplication() {
		return application;
	}

	/** Define the page factory */
	class PageFactory extends ScreenFactory {

		/**
		 * Both the tablet and phone factories extend this class, so the routes below serve both
		 * form factors.
		 */
		public PageFactory(ActivityHost host) {
			super(host);
		}

		/**
		 * Shared routes, reached when a form-factor factory does not match a URI. URIs unknown
		 * here too go to ScreenFactory.
		 */
		@Override
		public KeyHandlingScreen findScreen(String uri) {
			KeyHandlingScreen view = null;
			switch (uri) {
				case "/bezel/hublist":
					view = new BezelHubScreen(MobileTV.this, null);
					break;
				case "/live":
					view = new LiveTvFragment(MobileTV.this, null);
					break;
				case "/pvr":
					view = new PvrScreen(MobileTV.this, null);
					break;
				case "/pvr/records":
					view = new PvrRecordsScreen(MobileTV.this, null);
					break;
				case "/pvr/records/schedule":
					view = new PvrScheduleRecordController(MobileTV.this, null);
					break;
				case "/option":
					view = new OptionsScreen(MobileTV.this, null);
					break;
				case "/option/category":
					view = new OptionCategoryFragment(MobileTV.this, null);
					break;
				case "/option/item":
					view = new OptionItemScreen(MobileTV.this, null);
					break;
				case "/radio":
					view = new RadioController(MobileTV.this, null);
					break;
				case "/mediacenter":
					view = new MediaCenterScreen(MobileTV.this, null);
					break;
				case "/mediaserver":
					view = new MediaServerScreen(MobileTV.this, null);
					break;
				case "/imageviewer":
					view = new ImageViewerScreen(MobileTV.this, null);
					break;
                case "/imageviewertab":
                    view = new ImageViewerTabScreen(MobileTV.this, null);
                    break;
                case "/settings":
					view = new SettingsHomeController(MobileTV.this, null);
					break;
				case "/settings/background":
					view = new BackgroundSettingsPresenter(MobileTV.this, null);
					break;
				case "/settings/tab/attached_devices":
					view = new TabbedAttachedDevicesPresenter(MobileTV.this, null);
					break;
				case "/settings/attached_devices":
					view = new AttachedDevicesPresenter(MobileTV.this, null);
					break;
				case "/settings/favorites":
					view = new FavoriteChannelsController(MobileTV.this, null);
					break;
				case "/settings/alert":
					view = new SettingsAlertController(MobileTV.this, null);
					break;
				case "/settings/videomode":
					view = new VideoModeController(MobileTV.this, null);
					break;
				case "/settings/restart":
					view = new RestartController(MobileTV.this, null);
					break;
				case "/settings/test_bandwidth":
					view = new BandwidthTestPresenter(MobileTV.this, null);
					break;
				case "/settings/storage":
					view = new SettingsStorageController(MobileTV.this, null);
					break;
				case "/settings/notifications":
					view = new NotificationsSettingsController(MobileTV.this, null);
					break;
				case "/settings/download":
					view = new DownloadSettingsPresenter(MobileTV.this, null);
					break;
				case "/settings/reinit":
					view = new ReinitController(MobileTV.this, null);
					break;
				case "/settings/version":
					view = new VersionController(MobileTV.this, null);
					break;
				case "/account":
					view = new AccountController(MobileTV.this, null);
					break;
				case "/tv/root/login/first":
				// Both login-help URIs open the same page.
				case "/tv/root/login/lost":
					view = new LoginHelpPage(MobileTV.this, null);
					break;
				case "/acctmgr/update":
				case "/acctmgr/confirm":
					// Each account route gets its own new provider; the update and confirm routes
					// use its starter, and the forgot-password route uses its dispatcher.
					LoginComponentProvider manager = createAccountManager();
					view = new AccountLoginView(MobileTV.this, null, manager.getStarter());
					break;
				case "/tv/root/forgot":
					manager = createAccountManager();
					view = new ForgotPasswordPage(MobileTV.this, null, manager.getDispatcher());
					break;
				case "/ncauth":
					// This screen is the only one here that receives the application object
					// directly.
					view = new AccountLoginFragment(MobileTV.this, application, null);
					break;
				case "/error":
					view = new ErrorScreenController(MobileTV.this, null);
					break;
				case "/mediaplayer":
					view = new MediaPlayerFragment(MobileTV.this, null);
					break;
				case "/vod/zive/subscription":
					view = new ZiveWebviewPage(MobileTV.this, null);
					break;
				default:
					view = super.findScreen(uri);
					break;
			}
			return view;
		}
	}

}
