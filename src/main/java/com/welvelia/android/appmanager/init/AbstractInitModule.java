package com.welvelia.android.appmanager.init;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleObserver;

/**
 * Base for init modules; it holds the shared InitApp events and the keys the UI sends back. Each
 * constant is a new instance, separate from the same-named constants in InitAppModule.
 * InitAppModule extends Module directly and compares keys by identity in onEvent, so a key taken
 * from this class is not recognised there. Events with matching names are still distinct objects,
 * so code that compares them must use constants from one class consistently.
 */
public abstract class AbstractInitModule extends Module {
	// -----------------------------------------------------------------------
	// CONSTANTS
	// -----------------------------------------------------------------------
	/** Static logger. */
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AbstractInitModule.class);
	
	// Module events
	
	/**
	 * Event fired when user has a bad configured time (device time that differs too much from server time).
	 */
	public final static ModuleEvent BAD_TIME = new ModuleEvent("BAD_TIME");
	
	/**
	 * Event fired on module's end: communication with InitApp server is ok
	 */
	public final static ModuleEvent COMMUNICATION_WITH_SERVER_COMPLETED_OK = new ModuleEvent("COMMUNICATION_WITH_SERVER_COMPLETED_OK");

	/**
	 * Event fired on module's end: communication with InitApp server failed
	 */
	public final static ModuleEvent COMMUNICATION_WITH_SERVER_COMPLETED_KO = new ModuleEvent("COMMUNICATION_WITH_SERVER_COMPLETED_KO");
	
	/**
	 * Event fired on module's end: configuration data received from initApp V3
	 */
	public final static ModuleEvent CONFIGURATION_DATA_RECEIVED= new ModuleEvent("CONFIGURATION_DATA_RECEIVED");
	
	/**
	 * Event fired on module's end: messages received from initApp V3
	 */
	public final static ModuleEvent MESSAGES_RECEIVED= new ModuleEvent("MESSAGES_RECEIVED");
	
	/**
	 * Event fired on module's end: device is in black list
	 */
	public final static ModuleEvent DEVICE_IN_BLACK_LIST= new ModuleEvent("DEVICE_IN_BLACK_LIST");
	
	/**
	 * Event fired on module's end: device is in grey list
	 */
	public final static ModuleEvent DEVICE_IN_GREY_LIST= new ModuleEvent("DEVICE_IN_GREY_LIST");
	
	/**
	 * Event fired on module's end: New version detected: update is mandatory
	 */
	public final static ModuleEvent NEW_VERSION_MANDATORY = new ModuleEvent("NEW_VERSION_MANDATORY");
	
	/**
	 * Event fired on module's end: New version detected: update is optional
	 */
	public final static ModuleEvent NEW_VERSION_OPTIONAL = new ModuleEvent("NEW_VERSION_OPTIONAL");

	/**
	 * Event fired on module's end: Workflow logic continue
	 */
	public final static ModuleEvent UPGRADE_CONTINUE_EXECUTION = new ModuleEvent("UPGRADE_CONTINUE_EXECUTION");

	/**
	 * Event fired on module's end: Workflow logic stopped
	 */
	public final static ModuleEvent UPGRADE_STOP_EXECUTION = new ModuleEvent("UPGRADE_STOP_EXECUTION");

	
	/**
	 * Key used when user select "I don't care and continue" button on {@link #BAD_TIME} event
	 */
	public final static ModuleKey BAD_TIME_BUT_DON_T_CARE_AND_CONTINUE  = new ModuleKey("BAD_TIME_BUT_DON_T_CARE_AND_CONTINUE");

	/**
	 * Key used when user select UPDATE button on MANDATORY_UPDATE dialog
	 */
	public final static ModuleKey DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE = new ModuleKey("DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE");
	
	/**
	 * Key used when user select EXIT button on MANDATORY_UPDATE dialog
	 */
	public final static ModuleKey DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE = new ModuleKey("DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE");
	
	/**
	 * Key used when user select UPDATE button on OPTIONAL_UPDATE dialog
	 */
	public final static ModuleKey DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE = new ModuleKey("DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE");
	
	/**
	 * Key used when user select OK button on OPTIONAL_UPDATE dialog
	 */
	public final static ModuleKey DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE = new ModuleKey("DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE");

	/**
	 * Key used when user select EXIT button on BLACKLISTED_MESSAGE dialog
	 */
	public final static ModuleKey DIALOG_TYPE_BLACK_LISTED_NEGATIVE = new ModuleKey("DIALOG_TYPE_BLACK_LISTED_NEGATIVE");

	/**
	 * Key used when user select CONTINUE button on GREYLISTED_MONITORING dialog
	 */
	public final static ModuleKey DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE = new ModuleKey("DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE");

	/**
	 * Key used when user select EXIT button on GREYLISTED_MONITORING dialog
	 */
	public final static ModuleKey DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE = new ModuleKey("DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE");


	
	// -----------------------------------------------------------------------
	// METHODS
	// -----------------------------------------------------------------------
	/**
	 * Constructor
	 * @param type module type {@link ModuleType}
	 * @param priority module priority
	 * @param uid unique ID
	 * @param observer module observer (callback)
	 */
	public AbstractInitModule(ModuleType type, int priority, String uid, ModuleObserver observer) {
		// Passes every argument to Module unchanged; subclasses supply the type, priority, uid and
		// observer.
		super(type, priority, uid, observer);
	}	
}
