/*
 * A module that checks that the application is mounted, then starts a LicenseLoader and blocks
 * until the loader reports back or the wait runs out. action builds one listener whose success,
 * failure and finish callbacks all call wakeUp, then parks on waitForLock. getResult reports OK in
 * every case.
 */
package com.welvelia.android.theme.appmanager;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.errors.CodedException;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.licensing.LicenseLoader;
import com.welvelia.android.theme.licensing.ThemeLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class AppManagerTask  extends Module {

    private static final Logger log = LoggerFactory.getLogger(AppManagerTask.class);

    public AppManagerTask(String name) {
        super(ModuleType.APPLICATION_MODULE, 1, name, null);
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // The precondition holds only while getApplication().isMounted() returns true.
        return getApplication().isMounted();
    }

    @Override
    public void init() {

    }

    @Override
    public void action() {

        // All three callbacks release the same wait, so whichever arrives first ends action; any
        // tutorial data passed in is ignored.
        ThemeLoader.TutorialListener listener = new ThemeLoader.TutorialListener() {
            @Override
            public void onTutorialsLoaded(List<TutorialData> tutorialData) {
                wakeUp();
            }

            @Override
            public void onFailure() {
                wakeUp();

            }

            @Override
            public void onFinished() {
                wakeUp();
            }
        };

        LicenseLoader licenseLoader;
        try {
            licenseLoader = new LicenseLoader(getApplication().getContext());
            licenseLoader.load(listener);
        } catch (CodedException e) {
            // TODO: manage exception
        }

        // The bound passed is 1000 * 20 = 20000. If the LicenseLoader constructor or load throws,
        // the listener never fires, so only this bound ends the wait.
        waitForLock(1000 * 20);
    }

    @Override
    public void complete() {

    }

    @Override
    public ModuleResult getResult() {
        // OK is returned whether loading succeeded, failed or hit the wait bound.
        return new ModuleResult(ModuleResult.ResultStatus.OK);
    }
}
