package com.welvelia.android.appmanager.init;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module de vérification finale (reconnect wifi)
 */
public class AppManagerFinalCheckModule extends Module {
	/** Logger */
	private static final Logger LOG = LoggerFactory.getLogger(AppManagerFinalCheckModule.class);
	/** Activation du module */
	private boolean shouldApply;
	/** Mode de vérification */
	private FinalCheckMode mode = FinalCheckMode.NEVER;
	/** Connexion Wifi établie */
	private boolean networkOk = false;

	/**
	 * Mode de vérification finale
	 */
	public enum FinalCheckMode {
		ALWAYS, ONLY_IF_AGS_OK, NEVER
	}

	/**
	 * Constructeur du Module
	 * 
	 * @param eModuleName
	 *            nom du module
	 * @param eFinalCheckMode
	 *            mode
	 * @param observer
	 *            observateur
	 */
	public AppManagerFinalCheckModule(final String eModuleName, final FinalCheckMode eFinalCheckMode, final ModuleObserver observer) {
		super(ModuleType.APP_MANAGER_FINAL_CHECK_MODULE, 1, eModuleName, observer);
		mode = eFinalCheckMode;
	}

	/**
	 * @see Module#checkPrecondition()
	 */
	@Override
	public boolean checkPrecondition() throws ModuleException {
		return true;
	}

	/**
	 * @see Module#init()
	 */
	@Override
	public void init() {
		if (getApplication().isEnabled()) {
			// The mode is read only while the application is enabled; a disabled application never
			// triggers a reconnect, whatever the mode.
			switch (mode) {
			case NEVER:
				shouldApply = false;
				break;
			case ONLY_IF_AGS_OK:
				// Credentials are read once here, so credentials stored after init are not seen
				// until init runs again.
				shouldApply = AppManagerSettings.getCredentials(getApplication().getContext()) != null;
				break;
			case ALWAYS:
			default:
				shouldApply = true;
				break;
			}
		} else {
			shouldApply = false;
		}
	}

	/**
	 * @see Module#action()
	 */
	@Override
	public void action() {
		if (shouldApply) {
			// A reconnect is requested only when Wi-Fi is not already connected.
			networkOk = NetworkUtils.isWifiConnected(getApplication().getContext());
			if (!networkOk) {
				NetworkUtils.reconnectWifi(getApplication().getContext());
			}
		}
	}

	/**
	 * @see Module#complete()
	 */
	@Override
	public void complete() {
		// aucun traitement
	}

	/**
	 * @see Module#getResult()
	 */
	@Override
	public ModuleResult getResult() {
		// The status is OK whatever action did, so a failed reconnect never stops the module
		// chain.
		return new ModuleResult(ModuleResult.ResultStatus.OK);
	}
}
