/*
 * Application object for the app. In the main process only, onCreate installs a crash handler and
 * initServices builds the service provider, starts the task scheduler and storage monitor, starts
 * the remote control and registers the wifi and storage receivers. Many getters return fields set
 * by initServices, so in other processes they stay null. setListener applies an account change: it
 * rebuilds identities and, only when the offer id differs from the last one applied, resets
 * playback and clears service caches. It then chooses the platform mode from the subscriptions and
 * tells the ready listener. The storage monitor's force-internal-storage flag is shared by
 * setBackgrounded, isTvDevice and the storage callbacks.
 */
package com.welvelia.android.mobiletv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.multidex.MultiDex;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.ModuleListener;
import com.welvelia.android.modules.ModuleSource;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.mobiletv.appmanager.ModuleFlags;
import com.welvelia.android.mobiletv.appmanager.modules.ChannelRegistrationAlert;
import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.mobiletv.remote.wearable.WearRemoteConnector;
import com.welvelia.android.mobiletv.receivers.SdCardReceiver;
import com.welvelia.android.mobiletv.receivers.WifiReceiver;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.profile.model.Identity;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.LifecycleDispatcher;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.background.rc.RCService;
import com.welvelia.android.tv.root.background.rc.RCWifiListenerService;
import com.welvelia.android.tv.root.data.account.PvrRecordRepository;
import com.welvelia.android.tv.root.helpers.AppVolumeController;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.root.helpers.SystemVolumeController;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.cache.ErrorHandler2;
import com.welvelia.android.util.cache.TaskExecutor;
import com.welvelia.android.util.cache.TaskScheduler;
import com.welvelia.android.util.storage.StorageMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to store the application wide environment
 */
public class SFRTVApplication extends SFRTvApplication {
   /**
    * storeAppId is looked up once, when the class loads, under the config key "APK", and
    * getStoreAppId returns it unchanged.
    */
   private static final org.slf4j.Logger LOG3 = org.slf4j.LoggerFactory.getLogger(SFRTVApplication.class);

   /**
    * getAppId and getAppName both return this same string, because APP_NAME is set to APP_ID.
    */
   public static final String APP_ID = "sfrtv://main";
   public static final String APP_NAME = APP_ID;

   private static final String storeAppId = ConfigStrings.lookupString("APK");

   /**
    * Null until initServices runs, which happens only in the main process, so getTrackingClient
    * returns null elsewhere.
    */
   private HttpClient storage = null;
   private TaskExecutor taskExecutor = null;
   private ServiceProvider serviceRegistry;
   /**
    * Offer id from the last account update that was applied. It is null before the first
    * setListener call, so the first call always takes the reset branch; the later comparison
    * ignores case.
    */
   private String currentUserId = null;
   /**
    * Only one slot: addReadyListener replaces any earlier listener. onReady is called near the end
    * of each setListener run.
    */
   private ReadyListener readyListener = null;
   /**
    * Its force-internal-storage flag serves as the background and TV flag. It is null before
    * initServices, so every method that uses it checks for null first.
    */
   private StorageMonitor connectivity;
   /**
    * Passed to the TaskScheduler in initServices as its error callback.
    */
   ErrorHandler2 errorCallback = new ErrorHandler2() {
      @Override
      public void onError(Throwable error) {

      }
   };

   @Override
   public String getAppId() {
      return APP_ID;
   }

   /**
    * Both helpers are created with the application object, one of each, and are returned unchanged
    * by getWifiLockManager and getLifecycleDispatcher.
    */
   private final WifiLockManager appComponents = new WifiLockManager(this);
   private final LifecycleDispatcher appHelpers = new LifecycleDispatcher();

   private final WifiReceiver wifiReceiver = new WifiReceiver();
   private final SdCardReceiver sdCardReceiver = new SdCardReceiver();

   /**
    * Created lazily, the first time getSettingsHelper or getDeviceHelper is called.
    */
   private ModeStore audioHelper;
   private AppVolumeController helper;

   @Override
   public ServiceProvider getServiceProvider() {
      return this.serviceRegistry;
   }

   /**
    * The listener may be null. When set, it receives START, then CLEAN (only when the offer
    * changed), then UPDATE_PLATFORM_MODE, then END. The outer catch takes any Throwable, so a
    * failure at any unguarded step stops the rest of the update, and END is then never sent.
    */
   @Override
   public void setListener(EventListener2 listener) {
      try {
         if (listener != null) {
            listener.onEvent(EventListener2.EventType.ACCOUNT_MODIFICATION_CHANGED, "START");
         }

         // This one list feeds three steps: the identities, the choice between resetting and
         // loading stream protection, and the mobile check. If listing fails, the whole update
         // stops.
         List<Subscription> lst = this.getServiceProvider().getAccountService().listAccounts();
         // A failure anywhere in building or pushing identities skips both the stored copy and the
         // update call, but the update still carries on.
         try {
            List<Identity> lId = new ArrayList<Identity>();
            for (Subscription sub : lst) {

               // Subscriptions whose source is NC get an identity typed "userId"; every other
               // subscription gets the other login type.
               if (sub.getSource().equals(ServiceInfo2.Source.NC)) {
                  lId.add(new Identity(sub.getName(), "userId"));

               } else {
                  lId.add(new Identity(sub.getName(), "loginSFR"));
               }
            }

            // A copy of the list is stored in preferences, and the same list is then sent to the
            // update API using the tracking client.
            StorePreferencesHelper.getInstance().setAppIdentities(getApplicationContext(), new ArrayList<Identity>(lId));
            getUpdateApi().updateIdentities(getTrackingClient(), lId);

         } catch (Exception exception) {
            // Ignore
         }

         new PvrRecordRepository(this).cancel();
         {
            // The default channel page is read now so that its offer id can be compared with
            // currentUserId below.
            AppSettings params = this.getServiceProvider().getChannelService().getDefaultChannelPage();
            ServiceProvider.OfferType type = this.getServiceProvider().getOfferType();

            // This USER_INFO report, carrying the offer type label, is sent on every call, whether
            // or not the offer changed.
            this.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.USER_INFO)
                  .setKey(Report.ReportKey.USER_INFO_USER_MACRO_PROFILE)
                  .setMessage(type.getLabel()).build());

            // Services are only reset when the offer changes
            if (currentUserId == null || !currentUserId.equalsIgnoreCase(params.getOfferId())) {
               // For example, with currentUserId "ABC" and an offer id of "abc" the test is false
               // and nothing is reset; a null currentUserId always leads here.
               ChannelRegistrationAlert.updateChannelFlags(this, type);

               // Picture-in-picture is stopped before the playback session it may be using is
               // reset.
               if (PIPService.isRunning()) {
                  PIPService.requestStop(this);
               }

               {


                  // The current playback item is cast to ContentSessionManager. If the cast fails,
                  // or if sessionMng.reset() throws (it has no try of its own), the outer catch
                  // ends the update.
                  ContentSessionManager sessionMng = (ContentSessionManager) this.getServiceProvider().getPlaybackService().getCurrentItem();

                  try {
                     // A failed DRM reset is ignored, so the session reset still runs.
                     sessionMng.getDrmManager(false).reset();
                  } catch (Exception ex) {
                  }
                  sessionMng.reset();

                  // CLEAN is sent after the playback session is reset and before the caches below
                  // are cleared.
                  if (listener != null) {
                     listener.onEvent(EventListener2.EventType.ACCOUNT_MODIFICATION_CHANGED, "CLEAN");
                  }

                  // Each clear has its own try, so one failing service does not stop the others
                  // from being cleared.
                  try {
                     getServiceProvider().getReplayService().clearReplayCache();
                  } catch (Exception ex) {
                  }
                  try {
                     this.getServiceProvider().getVodNcCategoryService().clearCache(true);
                  } catch (Exception ex) {
                  }
                  try {
                     this.getServiceProvider().getVodCatalogService().clearState();
                  } catch (Exception ex) {
                  }
                  try {
                     PlatformModeStore.clearAllSettings(this);
                  } catch (Exception ex) {
                  }
                  try {
                     // init runs only if release did not throw.
                     this.getServiceProvider().getOtgService().release();
                     this.getServiceProvider().getOtgService().init();
                  } catch (Exception ex) {
                  }
                  try {
                     this.getServiceProvider().getRecordService().clearRecords();
                  } catch (Exception ex) {
                  }
                  try {
                     this.getServiceProvider().getPassportService().clearPassport();
                  } catch (Exception e) {
                  }
               }

            }

            // The offer id is read again from the channel service, not taken from params. If the
            // default page is null here, the outer catch ends the update.
            this.currentUserId = this.getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId();

            try {
               // With no subscriptions the stream protection is reset; otherwise it is loaded,
               // then refreshed.
               if (lst.isEmpty()) {
                  this.getServiceProvider().getStreamProtection().reset();
               } else {
                  this.getServiceProvider().getStreamProtection().load();
                  this.getServiceProvider().getStreamProtection().refresh();
               }

            } catch (Exception exception) {
               // Ignore
            }

            if (listener != null) {
               listener.onEvent(EventListener2.EventType.ACCOUNT_MODIFICATION_CHANGED, "UPDATE_PLATFORM_MODE");
            }

            // The loop checks every subscription and does not stop at the first match. For
            // example, one MOBILE subscription with the mobile option among three gives GAIA; an
            // empty list gives WSAE.
            boolean isMobile = false;
            for (Subscription sub : lst) {
               if (sub.getType() == ServiceInfo2.Kind.MOBILE
                   && Subscription.SubscriptionHelper.hasMobileOption(sub)) {
                  isMobile = true;
               }
            }

            if (isMobile) {
               // The mode is both stored and applied to serviceRegistry. The cast works because
               // initServices sets that field to a MobileTvManager.
               PlatformModeStore.setAudioTracks(this, MobileTvManager.PlatformMode.GAIA);
               ((MobileTvManager) this.serviceRegistry).setPlatformMode(MobileTvManager.PlatformMode.GAIA);

            } else {
               PlatformModeStore.setAudioTracks(this, MobileTvManager.PlatformMode.WSAE);
               ((MobileTvManager) this.serviceRegistry).setPlatformMode(MobileTvManager.PlatformMode.WSAE);

            }

            // Errors from the ready listener are ignored, so END is still sent.
            try {
               if (readyListener != null) {
                  readyListener.onReady();
               }
            } catch (Exception ex) {

            }
         }

         if (listener != null) {
            listener.onEvent(EventListener2.EventType.ACCOUNT_MODIFICATION_CHANGED, "END");
         }
      } catch (Throwable e) {
         // Any other failure stops the update silently
      }

   }

   /**
    * Finds this process's name by matching its pid among the running app processes. It returns
    * null when the system gives no list or no entry matches, and onCreate then treats the process
    * as not being the main one.
    */
   private String getCurrentProcessName() {
      long time = System.currentTimeMillis();
      int pid = Process.myPid();
      ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
      if (appProcesses != null) {
         for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess != null
                && appProcess.pid == pid) {
               final String processName = appProcess.processName;
               time = System.currentTimeMillis() - time;

               return processName;
            }
         }
      }
      return null;
   }

   /**
    * Only the process whose name equals the package name gets the crash handler and services.
    * super.onCreate runs in every process, and in the main process it runs after initServices.
    */
   @Override
   public void onCreate() {
      String pName = getCurrentProcessName();
      if (getPackageName().equals(pName)) {
         // The earlier default handler is kept so that each crash is still passed on to it.
         final Thread.UncaughtExceptionHandler previousHandler = Thread
               .getDefaultUncaughtExceptionHandler();
         Thread.UncaughtExceptionHandler ueh = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread,
                  final Throwable throwable) {
               // A SecurityException is detected whether it is thrown directly or is the direct
               // cause; deeper causes are not checked. In either case the signature error screen
               // is shown.
               if (throwable instanceof SecurityException
                   || throwable.getCause() instanceof SecurityException) {
                  showSignatureError();
               }
               try {
                  Thread.currentThread();
                  // The crashing thread is held for 5 seconds before the crash is passed to the
                  // earlier handler.
                  Thread.sleep(5000);
               } catch (InterruptedException e) {
               }
               previousHandler.uncaughtException(thread, throwable);
            }
         };
         Thread.setDefaultUncaughtExceptionHandler(ueh);
         this.initServices();
      }

      super.onCreate();
   }

   /**
    * Order matters here: the service manager comes first because the HTTP client and remote
    * control are taken from it, and the receivers are registered last, once all services exist.
    */
   public void initServices() {
      MobileTvManager ts = new MobileTvManager(this);
      this.serviceRegistry = ts;
      this.taskExecutor = new TaskScheduler(3, errorCallback);
      this.taskExecutor.start();
      // getTrackingClient returns this client and getTaskExecutor returns the executor started
      // above.
      this.storage = ts.getHttpClient();

      this.connectivity = new StorageMonitor(this, this);
      this.connectivity.startMonitoring();

      // Starts RCWifiListenerService, then binds the remote control to RCService.
      this.startRemoteControl(ts.getRemoteControl());

      // The receivers work on the services, so they listen once these exist.
      IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
      wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
      registerReceiver(this.wifiReceiver, wifiFilter);
      IntentFilter sdCardFilter = new IntentFilter();
      for (String action : new String[] {Intent.ACTION_MEDIA_BAD_REMOVAL, Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_MOUNTED,
            Intent.ACTION_MEDIA_NOFS, Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_SHARED, Intent.ACTION_MEDIA_UNMOUNTABLE,
            Intent.ACTION_MEDIA_UNMOUNTED}) {
         sdCardFilter.addAction(action);
      }
      // Media mount and eject broadcasts carry a file: data URI. An IntentFilter with no data
      // scheme does not match intents that have data, so this line is needed for sdCardReceiver to
      // receive anything.
      sdCardFilter.addDataScheme("file");
      registerReceiver(this.sdCardReceiver, sdCardFilter);
   }

   /**
    * True once initServices has created the services and the task scheduler.
    */
   public boolean isInitialized() {
      return this.serviceRegistry != null && this.taskExecutor != null;
   }

   /**
    * Navigates the data bus to "/error" with a title and description for the signature failure.
    */
   void showSignatureError() {
      Bundle extra = new Bundle();
      extra.putBoolean("BZS.SA", true);
      extra.putString("error_screen_title", "Signature Validation");
      extra.putString("error_screen_description", "L'application n'est pas signée correctement");

      this.getDataBus().navigate("/error", extra);
   }

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      // Run after the base context is attached and before onCreate, so that classes in the
      // secondary dex files can load.
      MultiDex.install(this);
   }

   public void startRemoteControl(RemoteControl remoteControl) {
      Intent wifiService = new Intent(this, RCWifiListenerService.class);
      startService(wifiService);
      remoteControl.bind(RCService.class);
   }

   /**
    * Passes to the three-argument overload, so both ways of opening a database share one path;
    * errorHandler is not passed on.
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   @Override
   public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
      return openOrCreateDatabase(name, mode, factory);
   }

   @Override
   public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
      return super.openOrCreateDatabase(name, mode, factory);
   }

   @Override
   public String getAppName() {
      return APP_NAME;
   }

   @Override
   public String getStoreAppId() {

      return storeAppId;
   }

   @Override
   public String getAppKey() {
      // The two literals differ, so this test is always false and the package name is returned
      // unchanged.
      if ("release".equals("debug")) {
         return this.getPackageName().replace(".dev", "");
      } else {
         return this.getPackageName();
      }
   }

   /**
    * Returns the versionName of this package, or null if the package lookup fails.
    */
   @Override
   public String getApiVersion() {
      String rel = null;
      try {
         PackageInfo packagesInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
         rel = packagesInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         // Should not happen since we query our own package
      }
      return rel;
   }

   /**
    * Builds ModuleFlags once, and only when both a module source and a module listener exist.
    * Otherwise it returns the current value, which may be null, and tries again on the next call.
    */
   @Override
   public ApplicationManager getAppController() {
      if (this.applicationManager == null) {
         ModuleSource applicationSource = this.getModuleSource();
         ModuleListener listener = this.getModuleListener();
         if (applicationSource != null
             && listener != null) {
            this.applicationManager = new ModuleFlags(
                  this,
                  applicationSource,
                  this.getTrackingClient(),
                  this.getModuleConfig(),
                  this.getModuleStore());
            this.applicationManager.setListener(listener);
         }
      }

      return this.applicationManager;
   }

   /**
    * Ignores the activity and the extras and always navigates to "/news".
    */
   @Override
   public void bindActivity(Activity activity, Bundle extra) {
      this.dataBus.navigate("/news");
   }

   private void onStateChanged() {
   }

   @Override
   public void onAppForeground(boolean forground) {
      AppManagerSettings.setAppManagerActive(this, forground);
   }

   /**
    * Sets the monitor's force-internal-storage flag to isBackground. It does nothing if the
    * monitor is null or the flag already has that value.
    */
   @Override
   public void setBackgrounded(boolean isBackground) {

      if (this.connectivity != null) {
         if (this.connectivity.isForceInternalStorage() != isBackground) {
            this.connectivity.setForceInternalStorage(isBackground);
            this.onStateChanged();
         }
      }
   }

   /**
    * Returns the same flag that setBackgrounded sets; false before initServices.
    */
   @Override
   public boolean isTvDevice() {

      if (this.connectivity != null) {
         return this.connectivity.isForceInternalStorage();
      }

      return false;
   }

   @Override
   public void onExternalStorageAvailable() {
      // Only reacts when the flag is currently false.
      if (!this.isTvDevice()) {
         this.onStateChanged();
      }
   }

   @Override
   public void onExternalStorageUnavailable() {
      // Losing external storage sets the flag to true, so isTvDevice then returns true.
      this.setBackgrounded(true);
   }

   @Override
   public HttpClient getTrackingClient() {
      return this.storage;
   }

   @Override
   public TaskExecutor getTaskExecutor() {
      return this.taskExecutor;
   }

   @Override
   public WifiLockManager getWifiLockManager() {
      return this.appComponents;
   }

   @Override
   public LifecycleDispatcher getLifecycleDispatcher() {
      return this.appHelpers;
   }

   /**
    * Created on first use by wrapping the system AudioManager; later calls return the same
    * instance.
    */
   @Override
   public ModeStore getSettingsHelper() {
      if (this.audioHelper == null) {
         AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
         this.audioHelper = new SystemVolumeController(am);
      }
      return this.audioHelper;
   }

   @Override
   public ModeStore getDeviceHelper() {
      // Created on first use around this application; later calls return the same instance.
      if (this.helper == null) {
         this.helper = new AppVolumeController(this);
      }
      return this.helper;
   }

   @Override
   public void addReadyListener(ReadyListener listener) {
      this.readyListener = listener;
   }

   /**
    * Returns the WearRemoteConnector instance for the given context.
    */
   @Override
   public StateListener triggerMethodOf(Context context) {
      return WearRemoteConnector.getInstance(context);
   }
}
