package com.welvelia.android.accounts.v3.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.welvelia.android.accounts.v3.api.AccountManagerInstance;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;
import com.welvelia.android.accounts.v3.api.TokenService;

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

/** CAS tokens from the stand-in token service, over its https address, cached per login and password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TokenManagerTest {

    private StandInServer server;
    private TokenManager tokens;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        StandIns.accounts(server, new File(getClass().getResource("/servers").toURI()));
        server.asHttpsProxy();
        // TokenManager is given an AccountManagerRouter on the same Robolectric application.
        tokens = new TokenManager(RuntimeEnvironment.getApplication(), new AccountManagerRouter(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void tokenForTheRightPasswordIsKeptUntilInvalidated() throws Exception {
        String token = tokens.createToken("marie.durand@example.net", "tv-demo-2024").token;
        assertNotNull(token);
        // A second call with the same credentials must return the cached token, not a new one.
        assertEquals(token, tokens.createToken("marie.durand@example.net", "tv-demo-2024").token);

        // Invalidating the main instance's account for this login clears its cached token, so the
        // next call fetches another.
        tokens.invalidateToken(new SFRBaseAccount("marie.durand@example.net", AccountManagerInstance.mainInstance));
        assertNotEquals(token, tokens.createToken("marie.durand@example.net", "tv-demo-2024").token);
    }

    @Test(expected = TokenService.AuthorizationException.class)
    public void wrongPasswordIsRefused() throws Exception {
        tokens.createToken("marie.durand@example.net", "wrong");
    }
}
