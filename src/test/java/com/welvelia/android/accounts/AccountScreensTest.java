package com.welvelia.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.auth.nc.NcAuthManager;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ott.OttVoucher;

import com.google.gson.Gson;

import host.TvApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servers.StandInServer;

/**
 * The account screens, from MobileTV: signing in on the account page the start opens, the form's and the services'
 * refusals, signing out in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Shared by every test in the class: set once before the first test and closed after the last.
     */
    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    @After
    public void quitTheApp() {
        // Quits the app each test launched, so every test starts its own activity from launch.
        TvApp.quitStarted();
    }

    @Test
    public void signingInClosesTheAccountPageAndShowsTheNews() {
        MobileTV activity = TvApp.launchSignedIn();
        RecyclerView editos = (RecyclerView) TvApp.waitFor(activity, R.id.tv_news_edito_recycler);
        assertEquals("/news", activity.getBundleHelper().getCurrentTag());
        View login = activity.findViewById(R.id.generic_login_view);
        // The login view counts as closed whether it is gone from the tree (null) or still present
        // but not shown.
        assertTrue("the account page is closed", login == null || !login.isShown());
        assertTrue("the news tiles", editos.getChildCount() > 0);
    }

    @Test
    public void refusedCredentialsShowTheirErrorOnThePage() {
        MobileTV activity = TvApp.launch(null);
        // A blank login ("  ") is refused on the page itself: the invalid-login error shows and
        // the tag stays "/account".
        TvApp.submitLogin(activity, "  ", TvApp.PASSWORD);
        TextView error = (TextView) TvApp.waitFor(activity, R.id.generic_login_error_message);
        assertEquals(activity.getString(R.string.accountmgr_error_login_invalid), error.getText().toString());
        assertEquals("/account", activity.getBundleHelper().getCurrentTag());

        // a wrong password opens the account manager's page for that login, which refuses it again with its error
        TvApp.submitLogin(activity, TvApp.LOGIN, "wrong");
        // Unlike the blank login, a known login with a wrong password moves to "/acctmgr/update",
        // whose header shows that login.
        TextView account = (TextView) TvApp.waitFor(activity, R.id.accountmgr_header_account);
        assertEquals("/acctmgr/update", activity.getBundleHelper().getCurrentTag());
        assertEquals(TvApp.LOGIN, account.getText().toString());
        ((TextView) activity.findViewById(R.id.password_edit)).setText("wrong again");
        TvApp.tap(activity.findViewById(R.id.ok_button));
        error = (TextView) TvApp.waitFor(activity, R.id.error);
        assertEquals(activity.getString(R.string.accountmgr_error_confirm_password), error.getText().toString());
    }

    @Test
    public void signingOutInTheSettingsRemovesTheAccount() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/settings", null);
        View row = TvApp.waitFor(activity, R.id.tv_settings_fixe_V2_account);
        assertEquals(TvApp.LOGIN, ((TextView) row.findViewById(R.id.account_label)).getText().toString());
        TvApp.tap(row.findViewById(R.id.account_action_delete));
        TvApp.tap(row.findViewById(R.id.account_action_delete_continue));
        // The row hides only after the delete and its confirmation are answered; polls at most 100
        // rounds of 100 ms before the final check.
        for (int i = 0; i < 100 && row.isShown(); i++) {
            TvApp.idle(100);
        }
        assertTrue("the account row is gone", !row.isShown());
    }

    @Test
    public void attachedDevicesListAndDetachADevice() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/settings", null);
        TvApp.tap(TvApp.waitFor(activity, R.id.settings_account_connected_devices));
        RecyclerView list = (RecyclerView) TvApp.waitFor(activity, R.id.recycler_view);
        // Device rows fill in asynchronously; waits until at least one visible name is read, at
        // most 100 rounds.
        for (int i = 0; i < 100 && devices(list).isEmpty(); i++) {
            TvApp.idle(100);
        }
        // The list order is the order devices returns, which is the recycler's child order.
        assertEquals("[Living-room TV box, Marie's tablet]", devices(list).toString());

        // findText gives the description of the named row; its parent holds the R.id.device view
        // that is tapped, and a missing name would end in a NullPointerException here.
        TvApp.tap(((View) findText(list, "Living-room TV box").getParent()).findViewById(R.id.device));
        // Waits while both names still show, that is until the detach answer removes one.
        for (int i = 0; i < 100 && devices(list).size() == 2; i++) {
            TvApp.idle(100);
        }
        assertEquals("[Marie's tablet]", devices(list).toString());
        // the service detached it: the tabbed page lists what is left
        Bundle extras = new Bundle();
        // The tabbed page is opened with the login under the "fixeAccountLogin" key, and must list
        // only the remaining device.
        extras.putString("fixeAccountLogin", TvApp.LOGIN);
        TvApp.open(activity, "/settings/tab/attached_devices", extras);
        assertEquals("/settings/tab/attached_devices", activity.getBundleHelper().getCurrentTag());
        list = (RecyclerView) TvApp.waitFor(activity, R.id.recycler_view);
        for (int i = 0; i < 100 && devices(list).isEmpty(); i++) {
            TvApp.idle(100);
        }
        assertEquals("[Marie's tablet]", devices(list).toString());
    }

    @Test
    public void anOtherProvidersLoginDialogClosesWhenTheAccountPageIsLeft() {
        MobileTV activity = TvApp.launch(null);
        RecyclerView providers = (RecyclerView) TvApp.waitFor(activity, R.id.generic_login_alternative_providers);
        // The alternative providers load after their recycler appears, so the tap waits for a
        // first child.
        TvApp.waitFor(() -> providers.getChildCount() > 0);
        TvApp.tap(providers.getChildAt(0));
        // Robolectric's ShadowDialog returns the latest dialog shown, here the one opened by
        // tapping the first provider.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the provider's login dialog", dialog);
        assertTrue(dialog.isShowing());

        TvApp.open(activity, "/settings", null);
        assertEquals("/settings", activity.getBundleHelper().getCurrentTag());
        // Opening another tag must dismiss the provider's dialog along with the account page.
        assertFalse("the login dialog is closed with its page", dialog.isShowing());
    }

    @Test
    public void forgottenPasswordSendsTheResetByEmail() {
        MobileTV activity = TvApp.launch(null);
        TvApp.waitFor(activity, R.id.generic_login_view);
        Bundle extras = new Bundle();
        // The forgot page reads the login from this extras key and shows it in R.id.login_value.
        extras.putString("com.welvelia.android.accounts.username", TvApp.LOGIN);
        TvApp.open(activity, "/tv/root/forgot", extras);
        assertEquals(TvApp.LOGIN, ((TextView) TvApp.waitFor(activity, R.id.login_value)).getText().toString());
        TvApp.tap(activity.findViewById(R.id.resetpassword_button));
        TextView email = (TextView) TvApp.waitFor(activity, R.id.authenticator_choice_email);
        // The email choice's text fills in once the reset request is answered; polls until it is
        // non-empty.
        for (int i = 0; i < 100 && email.getText().length() == 0; i++) {
            TvApp.idle(100);
        }
        assertEquals(activity.getString(R.string.accountmgr_forgotten_password_choice_email, TvApp.LOGIN), email.getText().toString());
        // Choosing the email entry and pressing the same reset button again sends the reset; the
        // callback message then names the login.
        TvApp.tap(email);
        TvApp.tap(activity.findViewById(R.id.resetpassword_button));
        TextView message = (TextView) TvApp.waitFor(activity, R.id.callback_message);
        for (int i = 0; i < 100 && message.getText().length() == 0; i++) {
            TvApp.idle(100);
        }
        assertEquals(activity.getString(R.string.accountmgr_forgotten_password_email_success, TvApp.LOGIN), message.getText().toString());
    }

    @Test
    public void loginHelpPagesShowTheirTexts() {
        MobileTV activity = TvApp.launch(null);
        TvApp.waitFor(activity, R.id.generic_login_view);
        TvApp.open(activity, "/tv/root/login/first", null);
        assertEquals("Login help first title 1", firstText(TvApp.waitFor(activity, R.id.theme_help_detailed_block)));
        TvApp.open(activity, "/tv/root/login/lost", null);
        assertEquals("Login help lost title 1", firstText(TvApp.waitFor(activity, R.id.theme_help_detailed_block)));
    }

    @Test
    public void ncLoginSignsInWithTheBoxOperatorAccount() {
        MobileTV activity = TvApp.launch(null);
        TvApp.waitFor(activity, R.id.generic_login_view);
        TvApp.open(activity, "/ncauth", null);
        TvApp.tap(TvApp.waitFor(activity, R.id.ok_button));
        // Submitting the empty form is refused with the invalid-login error.
        assertEquals(activity.getString(R.string.accountmgr_error_login_invalid), ((TextView) TvApp.waitFor(activity, R.id.error)).getText().toString());
        ((TextView) activity.findViewById(R.id.accountmgr_login_username_edit)).setText(TvApp.LOGIN);
        ((TextView) activity.findViewById(R.id.password_edit)).setText(TvApp.PASSWORD);
        TvApp.tap(activity.findViewById(R.id.ok_button));
        // Leaves the loop as soon as the tag moves off "/ncauth", or after 300 rounds of 100 ms.
        for (int i = 0; i < 300 && "/ncauth".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        assertTrue("signed in", !"/ncauth".equals(activity.getBundleHelper().getCurrentTag()));
    }

    @Test
    public void unknownProfileTokenIsRefusedWithItsStatusCode() {
        MobileTV activity = TvApp.launch(null);
        TvApp.waitFor(activity, R.id.generic_login_view);
        try {
            // Calls NcAuthManager directly with services from the running application; the test
            // passes only if authenticateProfile throws AuthException with type ERROR_AU08.
            ServiceProvider services = ((SFRTVApplication) activity.getApplication()).getServiceProvider();
            NcAuthManager.getInstance(services.getAppContext(), services.getRemoteControl(), services.getEventDispatcher())
                    .authenticateProfile("pt-unknown");
            fail("an unknown profile token is refused");
        } catch (AuthException e) {
            assertEquals(AuthException.ERROR_AU08, e.getErrorType());
        }
    }

    /** An offer's voucher with a duration goes into a parcel by Java serialization, as the offer writes it, and back. */
    @Test
    public void aVoucherWithADurationGoesThroughAParcel() {
        // Gson fills the nested duration object too, so writeSerializable must serialize it along
        // with the code.
        OttVoucher voucher = new Gson().fromJson("{\"voucherCode\":\"WELCOME3\",\"duration\":{\"period\":\"MONTHLY\",\"quantity\":3}}",
                OttVoucher.class);
        Parcel parcel = Parcel.obtain();
        parcel.writeSerializable(voucher);
        // Rewinds the parcel before reading; otherwise readSerializable would start after the
        // written data.
        parcel.setDataPosition(0);
        assertEquals("WELCOME3", ((OttVoucher) parcel.readSerializable()).getVoucherCode());
        parcel.recycle();
    }

    /**
     * Assumes the block is a ViewGroup whose first child is a TextView; anything else throws
     * ClassCastException.
     */
    private static String firstText(View block) {
        return ((TextView) ((android.view.ViewGroup) block).getChildAt(0)).getText().toString();
    }

    /** The device names the list shows. */
    private static List<String> devices(RecyclerView list) {
        // Only the rows attached to the RecyclerView are read, and a description that is not shown
        // is skipped, so rows still being removed do not count.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.device_description);
            if (name != null && name.isShown()) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Unlike devices, ignores visibility; returns the first row whose description matches exactly,
     * or null when none does.
     */
    private static TextView findText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.device_description);
            if (name != null && text.equals(name.getText().toString())) {
                return name;
            }
        }
        return null;
    }
}
