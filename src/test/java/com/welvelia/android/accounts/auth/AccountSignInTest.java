package com.welvelia.android.accounts.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.R;
import com.welvelia.android.accounts.login.callbacks.IntentResultCallback;
import com.welvelia.android.accounts.login.callbacks.LoginStarter;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.service.ServiceLocator;
import com.welvelia.android.accounts.service.ServiceProvider;
import com.welvelia.android.accounts.auth2.AccountManagerTokenStore;
import com.welvelia.android.sea.session.SessionTracker;
import com.welvelia.android.sea.session.SessionTrackerImpl;
import com.welvelia.android.services.lib.AccountsConfig;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.StandInServer;
import servers.StandIns;

/**
 * Sign-in as the account manager's login page starts it (the starter AuthComponents builds), against the account
 * stand-in: the account lands in Android's AccountManager with its CAS token, confirming the credentials fetches a
 * new token, and a wrong password is refused with the login-invalid error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountSignInTest {

    private static final String LOGIN = "marie.durand@example.net";

    private StandInServer server;
    private Context context;
    private LoginStarter starter;

    @Before
    public void startServer() throws Exception {
        File data = new File(getClass().getResource("/servers").toURI());
        server = new StandInServer(data).asHttpProxy();
        StandIns.accounts(server, data);
        server.asHttpsProxy();
        context = RuntimeEnvironment.getApplication();
        SessionTracker tracker = new SessionTrackerImpl(context, context.getPackageName(), "", "1.0");
        ServiceProvider services = ServiceLocator.getInstance(context);
        AccountGateway accounts = new AccountManagerGateway(AccountManager.get(context), new AccountsConfig(),
                new AccountManagerTokenStore(context), tracker);
        // The starter every test uses; it sends its outcome to an IntentResultCallback.
        starter = new AuthExecutor(context, services.getCredentialFetcher(context), accounts, tracker, services.getTokenStore(context));
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void signInAddsTheAccountAndConfirmingFetchesANewToken() throws Exception {
        Object signedIn = signIn(new LoginModel.Builder(LOGIN, "tv-demo-2024").build());
        Intent result = (Intent) signedIn;
        // The result intent carries the account name under "authAccount" and the token under
        // "authtoken".
        assertEquals(LOGIN, result.getStringExtra("authAccount"));
        String token = result.getStringExtra("authtoken");
        assertNotNull(token);
        // Exactly one account of the app's type, named after the login, must be in AccountManager.
        Account[] added = AccountManager.get(context).getAccountsByType("com.welvelia.android");
        assertEquals(1, added.length);
        assertEquals(LOGIN, added[0].name);

        // Signing in again with confirmCredentials set must fetch a fresh token rather than return
        // the first one.
        Intent confirmed = (Intent) signIn(new LoginModel.Builder(LOGIN, "tv-demo-2024").setConfirmCredentials(true).build());
        assertNotNull(confirmed.getStringExtra("authtoken"));
        assertNotEquals(token, confirmed.getStringExtra("authtoken"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Object refused = signIn(new LoginModel.Builder(LOGIN, "wrong").build());
        assertTrue(refused instanceof AccountException);
        // The refusal is an AccountException whose code is R.id.exception_login_invalid, and it
        // adds no account.
        assertEquals(R.id.exception_login_invalid, ((AccountException) refused).getErrorCode());
        assertEquals(0, AccountManager.get(context).getAccountsByType("com.welvelia.android").length);
    }

    @Test
    public void confirmingHandsTheCallerArgumentsBackWithTheResult() throws Exception {
        // A first sign-in adds the account, so the confirmation that follows has one to confirm.
        signIn(new LoginModel.Builder(LOGIN, "tv-demo-2024").build());
        // One-slot holder the anonymous callback can set; the slot stores the callback's varargs
        // array.
        final Object[][] received = new Object[1][];
        // "login-page" is passed as an extra start argument and must come back as the callback's
        // only argument, whether it succeeds or fails.
        starter.start(new LoginModel.Builder(LOGIN, "tv-demo-2024").setConfirmCredentials(true).build(), new IntentResultCallback() {
            @Override
            public void onSuccess(Intent result, Object... args) {
                received[0] = args;
            }

            @Override
            public void onError(AccountException exception, Object... args) {
                received[0] = args;
            }
        }, "login-page");
        // Polls for up to 30 s of real time, idling the main looper every 20 ms so callbacks
        // posted to it run.
        long end = System.currentTimeMillis() + 30000;
        while (received[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer from the confirmation", received[0]);
        assertEquals(1, received[0].length);
        assertEquals("login-page", received[0][0]);
    }

    /** Starts the login and runs the main looper until the task reports; returns the result intent or the error. */
    private Object signIn(LoginModel model) throws InterruptedException {
        // Holds the result intent or the AccountException, whichever callback fires first.
        final Object[] outcome = new Object[1];
        starter.start(model, new IntentResultCallback() {
            @Override
            public void onSuccess(Intent result, Object... errors) {
                outcome[0] = result;
            }

            @Override
            public void onError(AccountException exception, Object... errors) {
                outcome[0] = exception;
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (outcome[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A null outcome after 30 s means neither callback ran.
        assertNotNull("no answer from the sign-in", outcome[0]);
        return outcome[0];
    }
}
