/*
 * Startup module that asks the EPG service to schedule an update. It reports OK when that call
 * returns and ERROR when it throws ServiceException. It has no precondition and empty init and
 * complete steps, so getResult depends only on the outcome of action.
 */
package com.welvelia.android.tv.root.startup.tasks;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationModuleTask extends Module {

    private static final Logger log = LoggerFactory.getLogger(ApplicationModuleTask.class);
    private final EpgService sessionManager;
    private final ChannelService2 storage;
    private boolean succeeded;

    public ApplicationModuleTask(SFRTvApplication application, String channelListUrl, ModuleObserver observer) {
        super(Module.ModuleType.APPLICATION_MODULE, 1, channelListUrl, observer);
        sessionManager = application.getServiceProvider().getEpgService();
        storage = application.getServiceProvider().getChannelService();
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    @Override
    public void init() {
    }

    @Override
    public void action() {
        try {
            // succeeded is set only after scheduleUpdate returns, so a ServiceException leaves the
            // result as ERROR; other exceptions are not caught here.
            sessionManager.scheduleUpdate(0L, 0);
            succeeded = true;
        }
        catch (ServiceException sfre) {
            succeeded = false;
        }
    }

    @Override
    public void complete() {
    }

    /**
     * If this is called before action has run, the flag is still false and the result is ERROR.
     */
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
}
