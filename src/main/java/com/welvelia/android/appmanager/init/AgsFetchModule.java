/*
 * Makes sure login credentials are stored, and runs only when the device is on the main operator's
 * network without Wi-Fi. init builds an HttpClient and an XmlRpcAuthenticator from the endpoint
 * and credentials given to the constructor, so it must run before action. If no stored credentials
 * load, action authenticates. When a login is needed, it tracks and fires fetchError with the
 * login and then waits for onEvent to call wakeUp. Otherwise it saves the returned login and
 * password. fetchSucceeded, set by action, picks OK or ERROR in getResult.
 */
package com.welvelia.android.appmanager.init;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.auth.xmlrpc.Credentials;
import com.welvelia.android.auth.xmlrpc.XmlRpcAuthenticator;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.util.network.NetworkUtils;

public class AgsFetchModule extends Module {
    private static final org.slf4j.Logger logger2 = org.slf4j.LoggerFactory.getLogger(AgsFetchModule.class);

    public static final ModuleEvent fetchError = new ModuleEvent("AGS_FETCH_ERROR");
    public static final ModuleKey fetchErrorContinue = new ModuleKey("AGS_FETCH_ERROR_BUT_CONTINUE");

    private String endpoint;
    private String credentials;
    /**
     * Starts false, so getResult reports ERROR until action has set it.
     */
    private boolean fetchSucceeded = false;
    private HttpClient client;
    private XmlRpcAuthenticator fetcher;

    public AgsFetchModule(String name, String endpoint,
            String credentials, ModuleObserver observer) {
        super(ModuleType.APP_MANAGER_WIFI_MODULE, 1, name, observer);
        this.endpoint = endpoint;
        this.credentials = credentials;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // Starts only if Sfr Network Operator and no wifi
        return NetworkUtils.isMainOperator(getApplication().getContext())
                && !NetworkUtils.isWifiConnected(getApplication().getContext());
    }

    @Override
    public void init() {
        client = new HttpClient(getApplication().getContext());
        fetcher = new XmlRpcAuthenticator(endpoint, credentials, client);
    }

    @Override
    public void action() {
        // Any non-null result from loadStoredCredentials counts as success without contacting the
        // endpoint.
        if (fetcher.loadStoredCredentials(getApplication().getContext()) == null) {
            Credentials credentials = fetcher.authenticate();
            if (credentials.needsLogin()) {
                getApplication().getSeaNetwork().trackEvent("app_mgr", "ags_fetch_error", credentials.getLogin());
                fireEvent(fetchError, credentials.getLogin());
                // Waits here once the error event has been fired; onEvent calls wakeUp for every
                // key it gets, and after that the module still reports ERROR.
                waitForLock(0L);
                fetchSucceeded = false;
            } else {
                // Only the stored login and password returned by authenticate are saved, and only
                // when no further login is needed.
                AppManagerSettings.saveCredentials(getApplication().getContext(), credentials.getStoredLogin(), credentials.getStoredPassword());
                getApplication().getSeaNetwork().trackEvent("app_mgr", "ags_fetch_ok", null);
                fetchSucceeded = true;
            }
        } else {
            fetchSucceeded = true;
        }
    }

    @Override
    public void complete() {
    }

    @Override
    public ModuleResult getResult() {
        if (fetchSucceeded) {
            return new ModuleResult(ModuleResult.ResultStatus.OK);
        } else {
            return new ModuleResult(ModuleResult.ResultStatus.ERROR);
        }
    }

    @Override
    public void onEvent(ModuleKey key, Object... parameters) {
        super.onEvent(key, parameters);
        // Both branches wake the module, so any key, fetchErrorContinue or another, ends the wait
        // in action after the base class has handled the event.
        if (key == fetchErrorContinue) {
            wakeUp();
        } else {
            wakeUp();
        }
    }
}
