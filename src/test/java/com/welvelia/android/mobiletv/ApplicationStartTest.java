/*
 * Starts the manifest's application class under Robolectric with native graphics and checks what
 * it sets up. Every ServiceProvider getter must return an instance, a WifiReceiver must listen for
 * signal-strength changes, and each manifest component class must load with the right base type.
 * Three broadcasts must resolve to their receivers, and Glide's module meta-data must be present.
 * Two more tests check that the task executor still delivers callbacks after stop and start, and
 * that picking a video mode through VideoModeController sets the playback service's player type,
 * with a Host activity as the controller's ActivityHost.
 */
package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.module.GlideModule;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.imageloader.GlideConfiguration;
import com.welvelia.android.mobiletv.background.rc.BootCompletedReceiver;
import com.welvelia.android.mobiletv.enabler.hdmi.HdmiBroadcastReceiver;
import com.welvelia.android.mobiletv.receivers.WifiReceiver;
import com.welvelia.android.tv.root.receiver.InstallerReceiver;
import com.welvelia.android.tv.root.view.controller.VideoModeController;
import com.welvelia.android.tv.root.view.screen.VideoModeScreen;
import com.welvelia.android.tv.service.PlayerController;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.cache.TaskContracts;
import com.welvelia.android.util.cache.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The application class named by the manifest, as Android creates it: its services, and a setting
 * saved by its settings page and read back by the service that uses it. Native graphics, as the
 * start command has, also gives these tests a sandbox of their own: the whole application leaves
 * process-wide singletons (cast controller, remote control sessions) that other tests set up themselves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplicationStartTest {

    @Test
    public void applicationCreatesItsServices() {
        // No @Config names an application, so Robolectric builds the one the manifest declares,
        // and this cast relies on that.
        SFRTVApplication app = (SFRTVApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.isInitialized());
        ServiceProvider services = app.getServiceProvider();
        // Sixteen getters, and each must return an instance once start-up is done.
        Object[] created = {services.getAppContext(), services.getAccountService(), services.getChannelService(),
                services.getEpgService(), services.getReplayService(), services.getVodCatalogService(),
                services.getVodNcCategoryService(), services.getOtgService(), services.getRecordService(),
                services.getCastService(), services.getTvService(), services.getRemoteControl(),
                services.getPassportService(), services.getPlaybackService(), services.getFeatureConfig(),
                services.getNetwork()};
        for (Object service : created) {
            assertNotNull(service);
        }
        // Exactly one receiver, a WifiReceiver, must be registered for RSSI_CHANGED_ACTION.
        List<BroadcastReceiver> receivers = Shadows.shadowOf(app)
                .getReceiversForIntent(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof WifiReceiver);
    }

    @Test
    public void manifestComponentsAreRegisteredAsWhatAndroidStarts() throws Exception {
        SFRTVApplication app = (SFRTVApplication) RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
        for (ActivityInfo activity : info.activities) {
            // Class.forName throws if a manifest name has no class, which fails the test, and the
            // component name is the assertion message.
            assertTrue(activity.name, Activity.class.isAssignableFrom(Class.forName(activity.name)));
        }
        for (ServiceInfo service : info.services) {
            assertTrue(service.name, Service.class.isAssignableFrom(Class.forName(service.name)));
        }
        for (ActivityInfo receiver : info.receivers) {
            assertTrue(receiver.name, BroadcastReceiver.class.isAssignableFrom(Class.forName(receiver.name)));
        }
        String[][] broadcasts = {{"android.intent.action.HDMI_PLUGGED", HdmiBroadcastReceiver.class.getName()},
                {"com.android.vending.INSTALL_REFERRER", InstallerReceiver.class.getName()},
                {Intent.ACTION_BOOT_COMPLETED, BootCompletedReceiver.class.getName()}};
        for (String[] broadcast : broadcasts) {
            // setPackage limits resolution to this app's receivers, so each action must match
            // exactly one, with the expected class name.
            List<ResolveInfo> found = pm.queryBroadcastReceivers(new Intent(broadcast[0]).setPackage(app.getPackageName()), 0);
            assertEquals(broadcast[0], 1, found.size());
            assertEquals(broadcast[1], found.get(0).activityInfo.name);
        }
        // the Glide module, which Glide finds by its meta-data
        Bundle meta = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // The key is the module's class name, and the value must be the literal GlideModule.
        assertEquals("GlideModule", meta.getString(GlideConfiguration.class.getName()));
        assertTrue(GlideModule.class.isAssignableFrom(GlideConfiguration.class));
    }

    @Test
    public void aRestartedSchedulerStillDeliversCallbacks() throws Exception {
        TaskExecutor scheduler = ((SFRTVApplication) RuntimeEnvironment.getApplication()).getTaskExecutor();
        // Stopping and then starting again must leave the executor able to run tasks and deliver
        // their callbacks.
        scheduler.stop();
        scheduler.start();
        final boolean[] finished = {false};
        // The task's execute returns true, and only onFinish is recorded.
        scheduler.execute(new TaskContracts.BooleanTask() {
            @Override public boolean execute() { return true; }
            @Override public void onFinish() { finished[0] = true; }
            @Override public void onError(Throwable t) { }
            @Override public void onStart() { }
            @Override public void onStop() { }
            @Override public void setProgressListener(TaskContracts.ProgressListener<Integer> listener) { }
        }, 0, 0);
        // Up to 100 rounds of a 50 ms sleep and a main-looper idle, about 5 seconds, so any
        // callback posted to the main looper gets to run.
        for (int i = 0; i < 100 && !finished[0]; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the task's callback after the restart", finished[0]);
    }

    @Test
    public void videoModeChosenOnItsPageIsThePlayersMode() {
        // setup takes the activity through creation and resume, so the controller gets a live
        // host.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PlayerController player = ((SFRTVApplication) RuntimeEnvironment.getApplication()).getServiceProvider().getPlaybackService();

        // A fresh controller with an empty Bundle is used for each choice, and the mode must show
        // at once in the playback service's getPlayerType.
        new VideoModeController(host, new Bundle()).onVideoModeSelected(VideoModeScreen.VideoMode.NATIVE);
        assertEquals(PlayerController.PlayerType.NATIVE, player.getPlayerType());

        // Choosing DEFAULT after NATIVE shows that the mode switches both ways and is not only set
        // once.
        new VideoModeController(host, new Bundle()).onVideoModeSelected(VideoModeScreen.VideoMode.DEFAULT);
        assertEquals(PlayerController.PlayerType.DEFAULT, player.getPlayerType());
    }

    /** The activity hosting the settings page, as MobileTV does (MobileTV is not in the build yet). */
    public static class Host extends AppCompatActivity implements ActivityHost {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so it is in place from the start of the
            // activity's creation.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Activity getActivity() {
            // The host acts as its own activity.
            return this;
        }

        /**
         * Results and logged events are dropped, because the test only reads the player type.
         */
        @Override
        public void onResult(int resultCode) {
        }

        @Override
        public void logEvent(int code, String category, String action) {
        }
    }
}
