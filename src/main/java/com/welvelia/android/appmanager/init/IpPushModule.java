package com.welvelia.android.appmanager.init;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import com.welvelia.android.alerting.AlertTextUtils;
import com.welvelia.android.alerting.RegistrationPrefs;
import com.welvelia.android.alerting.push.PushListener;
import com.welvelia.android.alerting.push.PushRegistrar;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.modules.ModuleResult.ResultStatus;

/**
 * Module en charge de l inscription du device auprès du serveur Ip-Push. L inscription n est
 * faite que si elle n a pas déjà été envoyée.
 */
public class IpPushModule extends Module {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(IpPushModule.class);

	public static final ModuleKey REGISTRATION_COMPLETION = new ModuleKey("REGISTRATION_COMPLETION");

	public static final ModuleKey UNREGISTRATION_SUCCESS = new ModuleKey("UNREGISTRATION_SUCCESS");

	/**
	 * Enumeration listing IP-push possible errors.
	 */
	public enum IpPushError {

		ACCOUNT_MISSING, AUTHENTICATION_FAILED, SERVICE_NOT_AVAILABLE, PHONE_REGISTRATION_ERROR, SERVICE_NOT_AVAILABLE_ON_DEVICE, BACK_OFF_EXCEPTION;

		/**
		 * Convert a string in error code
		 * 
		 * @param name
		 *            error name
		 * @return code
		 */
		public static IpPushError fromString(final String name) {
			// Default case: unavaible
			IpPushError result = IpPushError.SERVICE_NOT_AVAILABLE;
			// Matching ignores case, with the US locale keeping upper-casing independent of the
			// device language. For example, "account_missing" gives ACCOUNT_MISSING, while null or
			// an unknown name gives SERVICE_NOT_AVAILABLE.
			if (name != null) {
				final String val = name.toUpperCase(Locale.US);
				for (IpPushError e : IpPushError.values()) {
					if (e.name().equals(val)) {
						result = e;
						break;
					}
				}
			}
			return result;
		}
	};

	/**
	 * Event fired when registration on ip-push server fail. Module will continue. Param is
	 * error code.
	 */
	public static final ModuleEvent IP_PUSH_REGISTRATION_FAILED = new ModuleEvent("IP_PUSH_REGISTRATION_FAILED");

	/**
	 * Event fired when registration on ip-push server fail because of Google Play Services.
	 * Module will continue. Param is the Google Play Services error code.
	 */
	public static final ModuleEvent IP_PUSH_GOOGLE_SERVICE_FAILED = new ModuleEvent("IP_PUSH_GOOGLE_SERVICE_FAILED");

	/**
	 * Event fired when communication with SEA fail. Module will continue.
	 */
	public static final ModuleEvent IP_PUSH_SEA_FAILED = new ModuleEvent("IP_PUSH_SEA_FAILED");

	/**
	 * Event fired when registration on ip-push server timout. Module will continue.
	 */
	public static final ModuleEvent IP_PUSH_REGISTRATION_TIMEOUT = new ModuleEvent("IP_PUSH_REGISTRATION_TIMEOUT");

	/**
	 * Key used when user selects 'do not care' button on REGISTRATION_FAILED dialog
	 */
	public static final ModuleKey IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE = new ModuleKey(
			"IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE");

	/** Ip-Push */
	private String pushIdentifier = AlertTextUtils.resolveKey("PMA");

	/** Flag registration status */
	private boolean registrationOk = true;

	/** Flag indicating that the registration response is awaited */
	private final AtomicBoolean waitingForRegistration = new AtomicBoolean();

	/** Flag indicate that registration is completed */
	private final AtomicBoolean registrationDone = new AtomicBoolean(false);

	/**
	 * Constructor.
	 * 
	 * @param uid
	 *            module unique identifier
	 * @param observer
	 *            module observer
	 */
	public IpPushModule(String uid, ModuleObserver observer) {
		super(ModuleType.APP_MANAGER_ALERT_MODULE, 1, uid, observer);
	}

	@Override
	public boolean checkPrecondition() throws ModuleException {
		return true;
	}

	@Override
	public void init() {
		// Nope
	}

	@Override
	public void action() {
		// Registration is attempted only if it has not been sent already. Otherwise the module
		// returns at once with an OK result.
		if (!RegistrationPrefs.isRegSent(getApplication().getContext())) {
			// The result stays ERROR until a completion key arrives.
			registrationOk = false;
			waitingForRegistration.set(true);
			IpPushListener listener = new IpPushListener();
			PushRegistrar pushRegistrar = new PushRegistrar();
			if (pushRegistrar.register(getApplication().getContext(), pushIdentifier, listener)) {
				// This is a first, bounded wait. If neither callback has cleared the waiting flag
				// by then, the timeout event is fired and the module waits for the user's answer.
				waitForLock(6000L);
				if (waitingForRegistration.get() && !registrationOk) {
					getApplication().getSeaNetwork().trackEvent("app_mgr", "ip_push_error", "timeout");
					fireEvent(IP_PUSH_REGISTRATION_TIMEOUT);
					waitForLock(0L);
				}
				// A wake-up that did not mark registration done, such as an error or an unhandled
				// key, leads to a further wait.
				if (!registrationDone.get()) {
					waitForLock(0L);
				}
			} else {
				// When register returns false, the module still waits until a key marks
				// registration done.
				if (!registrationDone.get()) {
					waitForLock(0L);
				}
			}
		}
	}

	@Override
	public void complete() {
	}

	@Override
	public ModuleResult getResult() {
		return registrationOk ? new ModuleResult(ResultStatus.OK) : new ModuleResult(ResultStatus.ERROR);
	}

	@Override
	public void onEvent(ModuleKey key, Object... params) {
		super.onEvent(key, params);

		if (key == REGISTRATION_COMPLETION) {
			registrationOk = true;
			registrationDone.set(true);
		} else if (key == UNREGISTRATION_SUCCESS) {
			registrationOk = true;
			registrationDone.set(true);
		} else if (key == IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE) {
			// The user chose to go on, so registration counts as done, but registrationOk is left
			// unchanged and the result stays ERROR.
			registrationDone.set(true);
		} else {
			// Every other key counts as a failure.
			registrationOk = false;
		}
		// Called for every key, so each one releases the current wait.
		wakeUp();

	}

	/**
	 * IP Push listener/callback implementation
	 */
	private class IpPushListener implements PushListener {

		@Override
		public void onError(final ErrorSource source, final String data) {
			// Cleared first so that action() does not also fire the timeout event after this
			// error.
			waitingForRegistration.set(false);
			registrationOk = false;
			switch (source) {
			case GOOGLE_PLAY_SERVICES:
				getApplication().getSeaNetwork().trackEvent("app_mgr", "ip_push_error", "google_play_services:" + data);
				// If the data is not an integer, the code stays 0.
				Integer code = 0; 
				try {
					code = Integer.parseInt(data);
				} catch (Exception ex) {
					// Do nothing
				}	
				fireEvent(IP_PUSH_GOOGLE_SERVICE_FAILED, code);
				break;
			case SEA_UPDATE:
				getApplication().getSeaNetwork().trackEvent("app_mgr", "ip_push_error", "sea");
				fireEvent(IP_PUSH_SEA_FAILED);
				break;
			default:
				IpPushError err = IpPushError.fromString(data);
				getApplication().getSeaNetwork().trackEvent("app_mgr", "ip_push_error", err.name());
				fireEvent(IP_PUSH_REGISTRATION_FAILED, err);
				break;
			}
		}

		@Override
		public void onRegistered(String registrationId) {
			waitingForRegistration.set(false);
			// Goes through the application so that onEvent marks success and releases the wait.
			// The registration id is not used here.
			getApplication().postModuleEvent(REGISTRATION_COMPLETION);
		}

	}

}
