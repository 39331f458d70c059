package com.welvelia.android.appmanager.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.modules.ModuleResult.ResultStatus;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.connection.HttpException;
import com.welvelia.android.sea.common.SeaEnums.InitAppVersion;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.config.model.ConfigData.ActionInfo;
import com.welvelia.android.sea.config.model.ConfigData.Param;
import com.welvelia.android.sea.config.model.ConfigData.PollInfo;
import com.welvelia.android.sea.config.model.MessageHolder;
import com.welvelia.android.sea.config.model.ParamMap;
import com.welvelia.android.sea.config.parser.ConfigHandler;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * Drives the InitApp check: asks the service whether the server is reachable, turns the returned
 * action into InitAppState flags, and fires the matching events. When a dialog event is raised,
 * action() blocks until onEvent handles the user's answer.
 */
public class InitAppModule extends Module {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(InitAppModule.class);

	/**
	 * Event fired when the InitApp server is reachable
	 */
	public static final ModuleEvent CONNECTIVITY_OK = new ModuleEvent("CONNECTIVITY_OK");

	/**
	 * Event fired on module's end: communication with InitApp server is ok
	 */
	public static final ModuleEvent COMMUNICATION_WITH_SERVER_COMPLETED_OK = new ModuleEvent(
			"COMMUNICATION_WITH_SERVER_COMPLETED_OK");

	/**
	 * Event fired on module's end: communication with InitApp server failed
	 */
	public static final ModuleEvent COMMUNICATION_WITH_SERVER_COMPLETED_KO = new ModuleEvent(
			"COMMUNICATION_WITH_SERVER_COMPLETED_KO");

	/**
	 * Event fired on module's end: configuration data received from initApp V3
	 */
	public static final ModuleEvent CONFIGURATION_DATA_RECEIVED = new ModuleEvent("CONFIGURATION_DATA_RECEIVED");

	/**
	 * Event fired on module's end: messages received from initApp V3
	 */
	public static final ModuleEvent MESSAGES_RECEIVED = new ModuleEvent("MESSAGES_RECEIVED");

	/**
	 * Event fired on module's end: device is in black list
	 */
	public static final ModuleEvent DEVICE_IN_BLACK_LIST = new ModuleEvent("DEVICE_IN_BLACK_LIST");

	/**
	 * Event fired on module's end: device is in grey list
	 */
	public static final ModuleEvent DEVICE_IN_GREY_LIST = new ModuleEvent("DEVICE_IN_GREY_LIST");

	/**
	 * Event fired on module's end: First launch should be written
	 */
	public static final ModuleEvent WRITE_FIRST_TIME_LAUNCH = new ModuleEvent("WRITE_FIRST_TIME_LAUNCH");

	/**
	 * Event fired on module's end: New version detected: update is mandatory Param is
	 * upgrade message
	 */
	public static final ModuleEvent NEW_VERSION_MANDATORY = new ModuleEvent("NEW_VERSION_MANDATORY");

	/**
	 * Event fired on module's end: New version detected: update is optional Param is
	 * upgrade message
	 */
	public static final ModuleEvent NEW_VERSION_OPTIONAL = new ModuleEvent("NEW_VERSION_OPTIONAL");

	/**
	 * Event fired on module's end: Workflow logic continue
	 */
	public static final ModuleEvent UPGRADE_CONTINUE_EXECUTION = new ModuleEvent("UPGRADE_CONTINUE_EXECUTION");

	/**
	 * Event fired on module's end: Workflow logic stopped
	 */
	public static final ModuleEvent UPGRADE_STOP_EXECUTION = new ModuleEvent("UPGRADE_STOP_EXECUTION");

	/**
	 * Key used when user select UPDATE button on MANDATORY_UPDATE dialog
	 */
	public static final ModuleKey DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE = new ModuleKey(
			"DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE");

	/**
	 * Key used when user select EXIT button on MANDATORY_UPDATE dialog
	 */
	public static final ModuleKey DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE = new ModuleKey(
			"DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE");

	/**
	 * Key used when user select UPDATE button on OPTIONAL_UPDATE dialog
	 */
	public static final ModuleKey DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE = new ModuleKey(
			"DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE");

	/**
	 * Key used when user select OK button on OPTIONAL_UPDATE dialog
	 */
	public static final ModuleKey DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE = new ModuleKey(
			"DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE");

	/**
	 * Key used when user select EXIT button on BLACKLISTED_MESSAGE dialog
	 */
	public static final ModuleKey DIALOG_TYPE_BLACK_LISTED_NEGATIVE = new ModuleKey(
			"DIALOG_TYPE_BLACK_LISTED_NEGATIVE");

	/**
	 * Key used when user select CONTINUE button on GREYLISTED_MONITORING dialog
	 */
	public static final ModuleKey DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE = new ModuleKey(
			"DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE");

	/**
	 * Key used when user select EXIT button on GREYLISTED_MONITORING dialog
	 */
	public static final ModuleKey DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE = new ModuleKey(
			"DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE");

	/**
	 * Key used when user select EXIT button on the no network dialog
	 */
	public static final ModuleKey DIALOG_TYPE_NO_NETWORK_AVAILABLE_EXIT = new ModuleKey(
			"DIALOG_TYPE_NO_NETWORK_AVAILABLE_EXIT");

	/**
	 * Filled by applyStatus from a single action string, so at most one of okStatus, shouldWork,
	 * notCompatible and upgradeRequired is true at a time.
	 */
	protected static final class InitAppState {
		// -------------------------------------------------------------------
		// members
		// -------------------------------------------------------------------
		public boolean checkDone = false;

		/** Message provided by the request. */
		public String message = null;

		/** State data in case of OK response. */
		public boolean okStatus = false;

		/** Message provided by response. */
		public String okMessage = null;

		/** State data in case of NOT COMPATIBLE status. */
		public boolean notCompatible = false;

		/** Message provided by response. */
		public String notCompatibleMessage = null;

		/** State data in case of SHOULD WORK status. */
		public boolean shouldWork = false;

		/** Message provided by response. */
		public String shouldWorkMessage = null;

		/** State data in case of MUST UPGRADE status. */
		public boolean upgradeRequired = false;

		/**
		 * Distinguish between mandatory update required or not
		 */
		public boolean mustUpgrade = false;

		/** Message provided by response. */
		public String mustUpgradeMessage = null;

		/** Message provided by response. */
		public String optionalUpgradeMessage = null;

		/**
		 * Needed to allow display of the popup a certain number of times only.
		 */
		public String optionalUpgradeExtra = null;

		/** URL de MAJ, au sens Android. */
		public String upgradeUrl = null;
	}

	/** Current data on the system. */
	private InitAppState state3;

	/** Check that calls occure only one time. */
	private boolean initDone;

	/** Flag to indicate that completion is in progress (after event). */
	private boolean finished;

	/** Flag indicating that module has succeeded. */
	private boolean success;

	/** Flag indicating that the module has a fallback and can be continued. */
	private boolean hasFallback;

	/** Flag indicating a forced check. */
	private boolean forceCheck;

	@Override
	public boolean checkPrecondition() throws ModuleException {
		return true;
	}

	@Override
	public void init() {

		// ------------------------------------------------------------
		// Statuts relatifs au service InitApp V3
		// ------------------------------------------------------------
		state3 = new InitAppState();
	}

	/**
	 * Initialize {@link AppManagerSettings} with positioning of NPS based on poll type
	 * detected.
	 */
	private void updateNpsPreferences() {

		// Takes the counts of the first two NPS polls, skipping zero counts. Counts 5, 10 and 15
		// give posX 5 and posY 10, and counts 0 then 7 give posX 7 because a zero count leaves the
		// slot free. A slot that is never filled is saved as 0, and a null list saves nothing.
		List<PollInfo> polls = getApplication2().getInitAppService().getConfigData().polls;
		if (polls != null) {
			int posX = 0;
			int posY = 0;

			for (int i = 0; i < polls.size(); i++) {
				// Search the first 2 polls (if equal or less than 2)
				if (ConfigData.PollType.NPS == polls.get(i).type) {
					if (posX == 0) {
						posX = polls.get(i).count;
					} else if (posY == 0) {
						posY = polls.get(i).count;
					}
				}
			}

			AppManagerSettings.saveNpsPosition(getApplication2().getContext(), posX, posY);
		}
	}

	@Override
	public void action() {
		try {
			// success is set only after notifyStarted returns normally. An exception from
			// canProceed or notifyStarted leaves it false and goes to handleInitError.
			if (canProceed()) {
				notifyStarted();
				success = true;
				updateNpsPreferences();
			} else {
				handleInitError((Throwable) null);
			}
		} catch (Throwable e) {
			handleInitError(e);
		}
		// Every path that raises a dialog sets finished. The wait ends when onEvent handles the
		// user's answer.
		if (finished) {
			// wait for user interaction
			super.waitForLock(0);
		}
	}

	@Override
	public void complete() {
	}

	@Override
	public ModuleResult getResult() {
		return success ? new ModuleResult(ResultStatus.OK) : new ModuleResult(ResultStatus.ERROR);
	}

	@Override
	public void onEvent(ModuleKey key, Object... params) {
		Context ctx = getApplication2().getContext();

		super.onEvent(key, params);

		// Keys are matched by identity, so only this class's constants work here. The same-named
		// keys in AbstractInitModule are different instances and would fall to the final branch.
		if (key == DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE) {
			AppManagerSettings.setAppBlocked(ctx, true);
			// openUpgradeUrl also fires UPGRADE_STOP_EXECUTION after trying to launch the URL.
			openUpgradeUrl();
		} else if (key == DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE) {
			AppManagerSettings.setAppBlocked(ctx, true);
			exit();
		} else if (key == DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE) {
			AppManagerSettings.setAppBlocked(ctx, true);
			openUpgradeUrl();
		} else if (key == DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE) {
			AppManagerSettings.setAppBlocked(ctx, false);
			// The count lets shouldShowOptionalPopup limit how many times the optional dialog is
			// shown.
			AppManagerSettings.incrementOptionalPopupCount(ctx);
			fireEvent(UPGRADE_CONTINUE_EXECUTION, (Object[]) null);
			// Releases the wait in action() so the workflow continues.
			wakeUp();
		} else if (key == DIALOG_TYPE_BLACK_LISTED_NEGATIVE) {
			AppManagerSettings.setAppBlocked(ctx, true);
			exit();
		} else if (key == DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE) {
			// Continuing despite the grey list counts as the first launch.
			getApplication2().setFirstLaunch(true);
			fireEvent(WRITE_FIRST_TIME_LAUNCH);
			// Informative pop-up: proceed with the upgrade check.
			notifyFailed();
		} else if (key == DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE) {
			AppManagerSettings.setAppManagerActive(ctx, false);
			exit();
		} else if (key == InitAppModule.DIALOG_TYPE_NO_NETWORK_AVAILABLE_EXIT) {
			exit();
		} else {
			// Any other key only releases the wait.
			wakeUp();
		}
	}

	/**
	 * On vérifie que les traitements peuvent continuer.
	 * 
	 * @return true si oui.
	 */
	private boolean canProceed() {
		// checkServer runs on every call, even when initDone short-circuits the result below.
		boolean isReachable = getApplication2().getInitAppService().checkServer(getApplication2().getConnection(),
				forceCheck);

		if (initDone) {
			return true;
		}

		if (isReachable) {
			fireEvent(CONNECTIVITY_OK, (Object[]) null);

			// Store content
			boolean isContinue = false;
			// Only INIT_APP_V3 can lead to a true result. With any other version isContinue stays
			// false and the call reports failure. A missing action also fails, without setting
			// checkDone.
			if (InitAppVersion.INIT_APP_V3 == getApplication2().getInitAppService().getInitAppVersion()) {
				ActionInfo actionInfo = getApplication2().getInitAppService().getConfigData().action;
				if (null == actionInfo) {
					// No reply : not OK
					return false;
				}
				// applyStatus always returns true, so any non-null action lets the module proceed,
				// even NOT_COMPATIBLE. The outcome is decided later, in notifyStarted.
				boolean doContinue = applyStatus(actionInfo);
				if (doContinue) {
					isContinue = true;
				}
			}

			if (isContinue) {
				return true;
			} else {
				// No reply : not OK
				state3.checkDone = true;
				return false;
			}
		} else {
			// No network: not OK
			state3.checkDone = true;
			return false;
		}
	}

	/**
	 * Message d indication du lancement
	 */
	public void notifyStarted() {
		// Fired before the initDone shortcut, so a repeated call still reports success but raises
		// no dialog.
		fireEvent(COMMUNICATION_WITH_SERVER_COMPLETED_OK, getApplication2().isInteractive());

		if (initDone) {
			return;
		}

		if (InitAppVersion.INIT_APP_V3 == getApplication2().getInitAppService().getInitAppVersion()) {
			List<Param> params = getApplication2().getInitAppService().getConfigData().params;

			// Fired only for a non-empty parameter list.
			if (params.size() >= 1) {
				fireEvent(CONFIGURATION_DATA_RECEIVED, new ParamMap(params));
			}
		}

		// -----------------------------------------------------------------------
		// Evenements
		// -----------------------------------------------------------------------
		// Le dossier service est ok
		if (true == state3.okStatus) {
			// Le premier lancement est écrit si tout est Ok
			getApplication2().setFirstLaunch(true);
			fireEvent(WRITE_FIRST_TIME_LAUNCH);

			// With okStatus set, upgradeRequired is false, so notifyFailed unblocks the app and
			// wakes the module.
			notifyFailed();
		} else
		// Le dossier service indique NOTCOMPATIBLE
		if (state3.notCompatible) {
			if (getApplication2().getContext() instanceof Activity) {
				getApplication2().getTracker().trackEvent("init_app_v3", "success", DEVICE_IN_BLACK_LIST.toString());
			}
			fireEvent(DEVICE_IN_BLACK_LIST, state3.notCompatibleMessage, getApplication2().isInteractive());
			finished = true;
		} else
		// Le dossier service indique SHOULDWORK
		if (getApplication2().isInteractive() && state3.shouldWork) {
			// The grey list is shown only in interactive mode; otherwise the call falls through to
			// notifyFailed.
			if (getApplication2().getContext() instanceof Activity) {
				getApplication2().getTracker().trackEvent("init_app_v3", "success", DEVICE_IN_GREY_LIST.toString());
			}
			fireEvent(DEVICE_IN_GREY_LIST, state3.shouldWorkMessage, getApplication2().isInteractive());
			finished = true;
		} else {
			// Reached for the upgrade actions, unknown actions and a non-interactive grey list.
			notifyFailed();
		}

		// The message fetch runs after any dialog event is fired and before action() starts
		// waiting.
		if (getApplication2().getInitAppService().getConfigData().message != null) {
			notifyFinished();
		}

	}

	protected void notifyFinished() {
		String message = getApplication2().getInitAppService().getConfigData().message;
		// Only a message starting with "http" (which also covers "https") is fetched. The response
		// is parsed with the shared InitApp handler and replaces the stored messages list.
		if (message != null && message.startsWith("http")) {
			try {
				// HTTP and parse failures are dropped, so MESSAGES_RECEIVED is simply not fired.
				String resp = getApplication2().getConnection().executeGet(message, null, null);
				if (resp != null) {
					ConfigHandler handler = StaticStoreFactory.getInstance().getInitAppHandler();
					Xml.parse(resp, handler);
					getApplication2().getInitAppService().getConfigData().messages = handler.getConfig().messages;
					fireEvent(MESSAGES_RECEIVED,
							new MessageHolder(getApplication2().getInitAppService().getConfigData().messages));
				}
			} catch (HttpException e) {
				// Do nothing
			} catch (SAXException e) {
				// Do nothing
			}
		}
	}

	protected void notifyFailed() {

		// A mandatory upgrade always raises its dialog. The optional one is raised only while
		// shouldShowOptionalPopup allows it for optionalUpgradeExtra. When it is skipped, finished
		// stays false and neither wakeUp nor an unblock happens here.
		if (state3.upgradeRequired) {
			if (state3.mustUpgrade) {
				if (getApplication2().getContext() instanceof Activity) {
					getApplication2().getTracker().trackEvent("init_app_v3", "success", NEW_VERSION_MANDATORY.toString());
				}
				fireEvent(NEW_VERSION_MANDATORY, state3.mustUpgradeMessage, getApplication2().isInteractive());
				finished = true;
			} else {
				if (getApplication2().getContext() instanceof Activity) {
					getApplication2().getTracker().trackEvent("init_app_v3", "success", NEW_VERSION_OPTIONAL.toString());
				}
				if (AppManagerSettings.shouldShowOptionalPopup(getApplication2().getContext(),
						state3.optionalUpgradeExtra)) {
					fireEvent(NEW_VERSION_OPTIONAL, state3.optionalUpgradeMessage, getApplication2().isInteractive());
					finished = true;
				}
			}
		} else {
			// No upgrade: unblock the application.
			AppManagerSettings.setAppBlocked(getApplication2().getContext(), false);
			if (getApplication2().getContext() instanceof Activity) {
				getApplication2().getTracker().trackEvent("init_app_v3", "success", null);
			}
			// Releases a wait already started by action(), for example after the grey-list
			// CONTINUE key.
			wakeUp();
		}

	}

	public void handleInitError(Throwable e) {

		// The throwable is not inspected: a null from a failed canProceed and a caught exception
		// take the same path.
		if (getApplication2().getContext() instanceof Activity) {
			if (((Activity) getApplication2().getContext()).getApplication() instanceof Application) {
				getApplication2().getTracker().trackEvent("init_app_v3", "failure",
						COMMUNICATION_WITH_SERVER_COMPLETED_KO.toString());
			}
		}

		fireEvent(COMMUNICATION_WITH_SERVER_COMPLETED_KO, getApplication2().isInteractive());

		// In non-interactive mode finished is left unchanged, so this call adds no wait.
		if (getApplication2().isInteractive()) {
			if (!hasFallback) {
				// Without a fallback, action() waits for the user's answer. With one, the first
				// launch is recorded and the workflow continues without waiting.
				finished = true;
			} else {
				// Le premier lancement est considéré comme réalisé.
				finished = false;
				getApplication2().setFirstLaunch(true);
				fireEvent(WRITE_FIRST_TIME_LAUNCH);
			}
		}
	}

	/**
	 * Apply returned status.
	 * 
	 * @param status
	 *            action returned by the server
	 */
	private boolean applyStatus(ActionInfo status) {
		// Matches are exact and case-sensitive. A null action throws here, and action() reports it
		// through handleInitError. Each flag is reset when its action does not match, so no status
		// survives from an earlier call, and an unknown action leaves all flags false.
		if (status.action.equals("OK")) {
			state3.okStatus = true;
			state3.okMessage = status.message;
		} else {
			state3.okStatus = false;
		}

		if (status.action.equals("SHOULD_WORK")) {
			state3.shouldWork = true;
			state3.shouldWorkMessage = status.message;
		} else {
			state3.shouldWork = false;
		}

		if (status.action.equals("NOT_COMPATIBLE")) {
			state3.notCompatible = true;
			state3.notCompatibleMessage = status.message;
		} else {
			state3.notCompatible = false;
		}

		if (status.action.equals("MUST_UPGRADE") || status.action.equals("SHOULD_UPGRADE")) {
			state3.upgradeRequired = true;
			// upgradeUrl is set only for the two upgrade actions; openUpgradeUrl reads it.
			state3.upgradeUrl = status.url;

			if (status.action.equals("MUST_UPGRADE")) {
				state3.mustUpgrade = true;
				state3.mustUpgradeMessage = status.message;
			} else {
				state3.mustUpgrade = false;
				state3.optionalUpgradeMessage = status.message;
				// countInteraction is later passed to shouldShowOptionalPopup to limit re-display.
				state3.optionalUpgradeExtra = status.countInteraction;
			}
			return true;
		} else {
			state3.upgradeRequired = false;
		}

		return true;
	}

	/**
	 * Open the URL of component upgrade.
	 */
	void openUpgradeUrl() {
		// A failure to launch, such as no app handling the URI, is swallowed; exit() below runs
		// either way.
		try {
			Uri uri = Uri.parse(state3.upgradeUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK is required when startActivity is called from a non-Activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication2().getContext().startActivity(intent);
		} catch (Exception e) {
		}

		// Stop the application workflow.
		exit();

	}

	/**
	 * Stop continue application process
	 */
	void exit() {
		// Only fires the stop event; it does not call wakeUp.
		fireEvent(UPGRADE_STOP_EXECUTION, (Object[]) null);
	}

	/**
	 * Internal constructor
	 */
	protected InitAppModule() {
		// Passes no type, priority 0, and no uid or observer to Module.
		super(null, 0, null, null);
	}

}
