/*
 * Startup module that, once MobileNetworkTask has ended OK, reads stored credentials and uses them
 * to create a MOBILE account. A StreamException fires agsToCasError with the failing URL, and a
 * ServiceException fires getUpsError. In both cases the task then waits in waitForLock until
 * onEvent wakes it, and the result is ERROR. Missing credentials give ERROR without any event.
 */
package com.welvelia.android.tv.root.startup.tasks;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.StreamService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiModuleTask extends Module {

    private static final Logger log = LoggerFactory.getLogger(WifiModuleTask.class);
    /**
     * Carries the same name string as CasLoginTask.casError but is a separate object.
     */
    public static final ModuleEvent agsToCasError = new ModuleEvent("AGS_TO_CAS_ERROR");
    public static final ModuleEvent getUpsError = new ModuleEvent("GET_UPS_LIGHT_ERROR");
    /**
     * Keys that onEvent compares by reference; both lead to the same wake-up.
     */
    public static final ModuleKey agsToCasErrorRetry = new ModuleKey("AGS_TO_CAS_ERROR_BUT_CONTINUE");
    public static final ModuleKey getUpsErrorRetry = new ModuleKey("GET_UPS_LIGHT_ERROR_BUT_CONTINUE");

    private final String host;
    private SFRTvApplication application4;
    AccountService2 dataManager;
    private String login;
    private String password;

    private boolean connected = false;

    public WifiModuleTask(SFRTvApplication application, String host, String login, String password, ModuleObserver observer) {

        super(Module.ModuleType.APP_MANAGER_WIFI_MODULE, 1, host, observer);
        this.application4 = application;
        this.host = host;
        this.login = login;
        this.password = password;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // Calls getResult on the MobileNetworkTask instance found through getApplication(), so
        // this module runs only after that task reports OK.
        return getApplication().getModule(MobileNetworkTask.class).getResult().getStatus().equals(ModuleResult.ResultStatus.OK);
    }

    @Override
    public void init() {
        // Must run before action, which uses this account service without a null check.
        dataManager = application4.getServiceProvider().getAccountService();
    }

    @Override
    public void action() {

        String[] credentials = AppManagerSettings.getCredentials(getApplication().getContext());

        // Both entries must be present. A null array or either entry null ends the module as ERROR
        // without trying to connect or firing an event.
        if (credentials != null && credentials[0] != null && credentials[1] != null) {

            try {
                // The listener passed here ignores every event; success is judged only by the call
                // returning without an exception.
                dataManager.createAccountByLogin(ServiceInfo2.Source.SFR_AGS, ServiceInfo2.Kind.MOBILE, credentials[0], credentials[1], true,
                        new EventListener2() {
                            @Override
                            public void onEvent(EventListener2.EventType event, String msg) {
                            }
                        });

                connected = true;
            }
            catch (StreamService.StreamException cse) {
                fireEvent(agsToCasError, cse.getUrl());
                waitForLock(0L);
                connected = false;
            }
            catch (ServiceException sfre) {
                fireEvent(getUpsError);
                waitForLock(0L);
                connected = false;
            }
        }
        else {
            connected = false;
        }

    }

    @Override
    public void onEvent(ModuleKey key, Object... data) {
        // Both branches call wakeUp, so any key, after the inherited handling, resumes an action
        // paused in waitForLock.
        super.onEvent(key, data);
        if (key == agsToCasErrorRetry) {
            wakeUp();
        }
        else {
            wakeUp();
        }

    }

    @Override
    public void complete() {

    }

    @Override
    public ModuleResult getResult() {
        ModuleResult result;
        if (connected) {
            result = new ModuleResult(ModuleResult.ResultStatus.OK);
        }
        else {
            result = new ModuleResult(ModuleResult.ResultStatus.ERROR);
        }
        return result;
    }

}
