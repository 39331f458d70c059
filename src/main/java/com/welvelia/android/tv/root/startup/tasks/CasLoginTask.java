/*
 * Startup module that refreshes the channel list once UserInfoTask has succeeded. A failed refresh
 * when the stored update date is 0 fires casError and then waits in waitForLock. When an earlier
 * date exists, a failure only yields an ERROR result. getResult reports OK only when
 * refreshChannels returned normally.
 */
package com.welvelia.android.tv.root.startup.tasks;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasLoginTask extends Module {

    private static final Logger log = LoggerFactory.getLogger(CasLoginTask.class);
    public static final ModuleEvent casError = new ModuleEvent("AGS_TO_CAS_ERROR");
    private final ChannelService2 storage;
    private boolean succeeded;

    public CasLoginTask(SFRTvApplication application, String channelListUrl, ModuleObserver observer) {
        super(Module.ModuleType.APPLICATION_MODULE, 1, channelListUrl, observer);
        storage = application.getServiceProvider().getChannelService();
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // Runs only once the user info task has succeeded
        return ((UserInfoTask) getApplication().getModule(UserInfoTask.class)).notifyStarted();
    }

    @Override
    public void init() {
    }

    @Override
    public void action() {
        // Read before the refresh, so it reflects the list from earlier runs; a value of 0 selects
        // the blocking error path below.
        long channelListOldTs = storage.getChannelUpdateInfo().getLastUpdateDate();
        try {
            storage.refreshChannels();
            succeeded = true;
        }
        catch (ServiceException sfre) {

            // Observers receive the exception with casError, and the task pauses in waitForLock(0)
            // before recording the failure, so the result is ERROR once it resumes.
            if (channelListOldTs == 0) {
                fireEvent(casError, sfre);
                waitForLock(0);
            }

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

}
