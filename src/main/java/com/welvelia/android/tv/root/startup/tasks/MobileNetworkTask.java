/*
 * AgsFetchModule that runs only for a logged-in user whose account has no MOBILE offer yet, on top
 * of the inherited precondition.
 */
package com.welvelia.android.tv.root.startup.tasks;

import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.appmanager.init.AgsFetchModule;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.root.SFRTvApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileNetworkTask extends AgsFetchModule {

    private static final Logger log = LoggerFactory.getLogger(MobileNetworkTask.class);
    private SFRTvApplication application;

    public MobileNetworkTask(SFRTvApplication application, String host, String login, String password, ModuleObserver observer) {

        super(host, login, password, observer);
        this.application = application;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // The inherited check runs first on every call, even when the user is not logged in,
        // because its result is stored before the && chain can short-circuit.
        boolean superPrecondition = super.checkPrecondition();
        return application.getServiceProvider().getAppContext().isLoggedIn() && superPrecondition
                && (application.getServiceProvider().getAccountService().findOffer(ServiceInfo2.Kind.MOBILE) == null);
    }

}
