/*
 * Startup module that loads the user's accounts and then sends a USER_INFO report carrying the
 * offer type label through the service provider's event dispatcher. Its succeeded flag drives both
 * getResult and notifyStarted, and CasLoginTask reads notifyStarted as its precondition.
 */
package com.welvelia.android.tv.root.startup.tasks;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.root.SFRTvApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoTask extends Module {

    private static final Logger log = LoggerFactory.getLogger(UserInfoTask.class);
    private AppEventListenerRegistry userInfoProvider;
    private boolean succeeded;
    private final SFRTvApplication application;

    public UserInfoTask(SFRTvApplication application, String host, ModuleObserver observer) {
        super(Module.ModuleType.APPLICATION_MODULE, 1, host, observer);
        this.application = application;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    @Override
    public void init() {
        this.userInfoProvider = application.getServiceProvider().getEventDispatcher();
    }

    @Override
    public void action() {
        try {
            // Only AccountValidationException is caught; any other exception from loading, the
            // offer type or the report escapes action with succeeded left unchanged.
            application.getServiceProvider().getAccountService().loadAccounts(null);
            ServiceProvider.OfferType offerType = application.getServiceProvider().getOfferType();
            Report report = Report.builder()
                    .setType(Report.ReportType.USER_INFO)
                    .setKey(Report.ReportKey.USER_INFO_USER_MACRO_PROFILE)
                    .setMessage(offerType.getLabel())
                    .build();
            application.getServiceProvider().getEventDispatcher().trackEvent(report);

            // Set only after the report is sent, so a failed account load means no report and an
            // ERROR result.
            succeeded = true;
        }
        catch (AccountService2.AccountValidationException csfre) {
            succeeded = false;
        }
    }

    @Override
    public void complete() {
    }

    @Override
    public ModuleResult getResult() {
        ModuleResult result;
        if (succeeded) {
            result = new ModuleResult(ModuleResult.ResultStatus.OK);
        }
        else {
            result = new ModuleResult(ModuleResult.ResultStatus.ERROR);
        }
        return result;
    }

    /**
     * Returns the same flag as getResult, so it stays false until action completes without an
     * account validation error.
     */
    public boolean notifyStarted() {
        return succeeded;
    }
}
