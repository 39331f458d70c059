/*
 * Launches MobileTV without the signed-in start, waits for the login view, then opens a settings
 * page by route and works its controls. On the storage page it turns on the SD card switch and
 * confirms the move. On the downloads page it reads the used-space text and turns on downloads
 * over the mobile network. Robolectric's environment and telephony shadows set up a removable,
 * mounted card and a ready SIM before the page reads them. One StandInServer serves the whole
 * class.
 */
package com.welvelia.android.mobiletv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.SettingsStore;

import host.TvApp;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import servers.StandInServer;

/**
 * The storage and download settings pages opened from MobileTV: the storage page moves the app's storage to a
 * mounted SD card once confirmed, and the downloads page shows the used space and keeps the mobile-network choice.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    @Test
    public void storagePageMovesToTheSdCardOnceConfirmed() {
        // A removable, mounted external directory makes the SD card; it is set up before launch so
        // the app sees it from the start.
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        MobileTV activity = TvApp.launch(null);
        // The login view being shown means the start pages are up.
        assertNotNull("the start's pages", TvApp.waitFor(activity, R.id.generic_login_view));
        SFRTvApplication app = (SFRTvApplication) activity.getApplication();
        app.setBackgrounded(true);
        TvApp.open(activity, "/settings/storage", null);
        CompoundButton sdcard = (CompoundButton) TvApp.waitFor(activity, R.id.tv_settings_storage_on_sdcard);
        assertNotNull("the storage page", sdcard);
        assertFalse(sdcard.isChecked());

        // Tapping the switch only asks for confirmation; the move happens after continue is tapped
        // and the page has been given time to work.
        TvApp.tap(sdcard);
        View confirm = TvApp.waitFor(activity, R.id.tv_settings_storage_confirmation_continue);
        assertNotNull("the confirmation", confirm);
        TvApp.tap(confirm);
        TvApp.idle(1000);
        // Once the move is done, the app no longer reports itself as a TV device and the switch
        // shows checked.
        assertFalse("storage no longer forced to the device", app.isTvDevice());
        assertTrue(sdcard.isChecked());
    }

    @Test
    public void downloadsPageShowsTheSpaceAndKeepsTheMobileNetworkChoice() {
        MobileTV activity = TvApp.launch(null);
        assertNotNull("the start's pages", TvApp.waitFor(activity, R.id.generic_login_view));
        // a phone with its SIM in
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM operator code and the ready state are set before the page opens, so the page
        // reads a phone with a SIM.
        phone.setSimOperator("20810");
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        TvApp.open(activity, "/settings/download", null);
        CompoundButton mobile = (CompoundButton) TvApp.waitFor(activity, R.id.tv_settings_downloads_3g4g_download_allowed);
        assertNotNull("the downloads page", mobile);
        TvApp.idle(1000);
        String space = ((TextView) activity.findViewById(R.id.tv_settings_downloads_space_data)).getText().toString();
        // The text doubles as the failure message, and a percent sign shows the used space was
        // filled in.
        assertTrue(space, space.contains("%"));
        assertFalse(mobile.isChecked());

        TvApp.tap(mobile);
        // saved in the background
        for (int i = 0; i < 50 && !SettingsStore.is3g4gDownloadAllowed(activity); i++) {
            TvApp.idle(100);
        }
        assertTrue(SettingsStore.is3g4gDownloadAllowed(activity));
    }
}
