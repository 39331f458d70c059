/*
 * Runs at every start to set the app manager's status and to spot a version change. action loads
 * the SIM card state, clears its reset flag on a forced first launch, and publishes it with
 * setCurrentStatus. It then swaps the installed versionName into settings. A different stored
 * version blocks the app and sets versionChanged. A required reset deactivates the app manager,
 * and a version change ends and saves the session. The notify getters return versionChanged,
 * previousVersion and currentVersion. isResetRequired and setResetRequired use the state loaded in
 * action, so action must run first.
 */
package com.welvelia.android.appmanager.init;

import android.content.pm.PackageManager;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.data.session.BaseSessionStore;

public class AppManagerInitialCheckModule extends Module {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AppManagerInitialCheckModule.class);

    private boolean firstLaunch;
    private boolean forceReset;
    private boolean versionChanged;
    private String currentVersion;
    private String previousVersion;
    /**
     * Null until action loads it, so isResetRequired and setResetRequired depend on action having
     * run.
     */
    private AppManagerState state2;

    public AppManagerInitialCheckModule(String name, boolean forceReset, ModuleObserver observer) {
        super(ModuleType.APP_MANAGER_INITIAL_CHECK_MODULE, 1, name, observer);
        this.forceReset = forceReset;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // Run always
        return true;
    }

    @Override
    public void init() {
        // No requirements
    }

    @Override
    public void action() {
        state2 = AppManagerSettings.getSimCardInfo(getApplication().getContext());
        firstLaunch = !AppManagerSettings.hasBeenLaunched(getApplication().getContext());
        // firstLaunch holds the negated value of hasBeenLaunched(). The reset is cleared only when
        // that and forceReset are both true.
        if (true == forceReset && true == firstLaunch) {
            // No reset when forced and first launch
            state2.resetRequired = false;
        }
        // Published before the version check, so the status is set even when the package lookup
        // below fails.
        getApplication().setCurrentStatus(state2);

        try {
            currentVersion = getApplication().getContext().getPackageManager().getPackageInfo(getApplication().getContext().getPackageName(), 0).versionName;
            // The stored version is swapped for the current one. For example, a stored "1.2"
            // against an installed "1.3" blocks the app and sets versionChanged, while a stored
            // "1.3" or a null (nothing returned) leaves both alone.
            previousVersion = AppManagerSettings.exchangeLastUsedVersion(getApplication().getContext(), currentVersion);
            if (previousVersion != null && !previousVersion.equals(currentVersion)) {
                AppManagerSettings.setAppBlocked(getApplication().getContext(), true);
                versionChanged = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Reset required: deactivate the app manager and store the current version
        if (true == state2.resetRequired) {
            AppManagerSettings.setAppManagerActive(getApplication().getContext(), false);
            AppManagerSettings.setLastUsedVersion(getApplication().getContext(), currentVersion);
        }

        // The old session is ended and its elements saved only when a different previous version
        // was found above.
        if(true == versionChanged) {
            // Invalidate previous session
            getSessionHelper().endSession(getApplication().getContext());
            getSessionHelper().saveElements(getApplication().getContext());
        }
    }

    private BaseSessionStore getSessionHelper() {
        return StaticStoreFactory.getInstance().getSessionHelper();
    }

    @Override
    public void complete() {
    }

    @Override
    public ModuleResult getResult() {
        return new ModuleResult(ModuleResult.ResultStatus.OK);
    }

    /**
     * False until action finds a stored version that differs from the installed one.
     */
    public boolean notifyStarted() {
        return versionChanged;
    }

    public String notifyFinished() { return previousVersion; }

    public String notifyFailed() { return currentVersion; }

    public boolean isResetRequired() { return state2.resetRequired; }

    public void setResetRequired(boolean value) {
        state2.resetRequired = value;
        // Setting the flag also marks the state as changed, whichever value is given.
        state2.changed = true;
    }

}
