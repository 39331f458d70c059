/*
 * Checks whether the current launch count, read from the preferences store, equals one of two
 * stored NPS positions. init loads the positions, action compares and sets match flags, and
 * notifyStarted and notifyFinished then report the outcome, so they must be called after action.
 */
package com.welvelia.android.appmanager.init;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.modules.ModuleResult.ResultStatus;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.SeaEnums.NpsPosition;
import com.welvelia.android.sea.common.StaticStoreFactory;

public class CompatibilityModule extends Module {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompatibilityModule.class);

	/**
	 * Module constructor
	 * 
	 * @param uid
	 *            Unique identifier
	 * @param observer
	 *            observer
	 */
	public CompatibilityModule(String uid, ModuleObserver observer) {
		super(ModuleType.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 1, uid, observer);
	}

	@Override
	public boolean checkPrecondition() throws ModuleException {
		return true;
	}

	@Override
	public void init() {
		// Index 0 is taken as the X position and index 1 as the Y position.
		int fileValues[] = AppManagerSettings.getNpsPosition(getApplication().getContext());
		npsXCode = fileValues[0];
		npsYCode = fileValues[1];
	}

	@Override
	public void action() {
		int os = notifyFailed().getNpsLaunchCount(getApplication().getContext());
		// With else-if, when both positions equal the count only X is flagged; for positions 3 and
		// 5, a count of 5 sets only npsYMatched.
		if (os == npsXCode) {
			npsXMatched = true;
		} else if (os == npsYCode) {
			npsYMatched = true;
		}
	}

	@Override
	public void complete() {

	}

	@Override
	public ModuleResult getResult() {
		// Always OK, whether or not a position matched.
		return new ModuleResult(ResultStatus.OK);
	}

	private PreferencesStore preferencesHelper = StaticStoreFactory.getInstance().getStorePreferencesHelper();

	private boolean npsXMatched;

	private boolean npsYMatched;

	private int npsXCode = 0;

	private int npsYCode = 0;

	public boolean notifyStarted() {
		return npsXMatched || npsYMatched;
	}

	public NpsPosition notifyFinished() {
		// X wins over Y; null when neither matched.
		return npsXMatched ? NpsPosition.NPS_X : (npsYMatched ? NpsPosition.NPS_Y : null);
	}

	public PreferencesStore notifyFailed() {
		return preferencesHelper;
	}
}
