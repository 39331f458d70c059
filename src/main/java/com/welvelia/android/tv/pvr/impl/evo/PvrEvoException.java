/*
 * Defines the PVR Evo exception together with a catalogue of ErrorType constants. It also holds a
 * table that turns a textual error number such as "4008" into one of those constants, and it
 * registers Android string resources for some of them in the inherited errorMessages map. Callers
 * resolve a code with fromCode, which falls back to the inherited unknown type, and then build a
 * PvrEvoException from that type plus an optional detail, cause or reference. The constants, the
 * lookup table and the static block are all set up during class initialization in textual order.
 * The table and the message registrations therefore rely on every constant they use being declared
 * above them. toString renders the simple class name, the type's code and any non-empty detail.
 */
package com.welvelia.android.tv.pvr.impl.evo;

import com.welvelia.android.tv.pvr.PvrException;
import com.welvelia.android.tv.pvr.R;
import com.welvelia.android.tv.service.ServiceException;

import java.util.HashMap;

/**
 * Exception carrying one of the ErrorType values below, adding an optional reference string to
 * what PvrException already holds.
 */
public class PvrEvoException extends PvrException {
	private static final long serialVersionUID = -189292913545316119L;

	public static final ErrorType PVR_EVO_ERROR_500 = new ErrorType("PVR_EVO_ERROR_500");
	/**
	 * Shares its name string with PVR_EVO_ERROR_500 but is a separate instance; only this one is
	 * stored under "500" in ERROR_BY_CODE and given a message resource in the static block.
	 */
	public static final ErrorType PVR_EVO_ERROR_500_ALT = new ErrorType("PVR_EVO_ERROR_500");
	public static final ErrorType PVR_EVO_ERROR_1001_CAS_ACCESS_DENIED = new ErrorType("PVR_EVO_ERROR_1001_CAS_ACCESS_DENIED");
	public static final ErrorType PVR_EVO_ERROR_1002_CAS_SERVICE_UNAVAILABLE = new ErrorType("PVR_EVO_ERROR_1002_CAS_SERVICE_UNAVAILABLE");
	public static final ErrorType PVR_EVO_ERROR_1003_CAS_SESSION_UNAVAILABLE = new ErrorType("PVR_EVO_ERROR_1003_CAS_SESSION_UNAVAILABLE");
	public static final ErrorType PVR_EVO_ERROR_1004_CAS_INVALID_TOKEN = new ErrorType("PVR_EVO_ERROR_1004_CAS_INVALID_TOKEN");
	public static final ErrorType PVR_EVO_ERROR_1005_CAS_USER_NOT_FOUND = new ErrorType("PVR_EVO_ERROR_1005_CAS_USER_NOT_FOUND");
	public static final ErrorType PVR_EVO_ERROR_1006_CAS_ACCOUNT_LOCKED = new ErrorType("PVR_EVO_ERROR_1006_CAS_ACCOUNT_LOCKED");
	public static final ErrorType PVR_2001_UPS_USER_NOT_FOUND = new ErrorType("PVR_2001_UPS_USER_NOT_FOUND");
	public static final ErrorType PVR_2002_UPS_SERVICE_UNAVAILABLE = new ErrorType("PVR_2002_UPS_SERVICE_UNAVAILABLE");

	/**
	 * The 3xxx group; each of the four is reachable through fromCode and has a message registered
	 * below.
	 */
	public static final ErrorType PVR_EVO_ERROR_3001_ARTHIUS_CLIENT_SERVICE_ERROR = new ErrorType("PVR_EVO_ERROR_3001_ARTHIUS_CLIENT_SERVICE_ERROR");
	public static final ErrorType PVR_EVO_ERROR_3002_ARTHIUS_CLIENT_IP_ERROR = new ErrorType("PVR_EVO_ERROR_3002_ARTHIUS_CLIENT_IP_ERROR");
	public static final ErrorType PVR_EVO_ERROR_3003_ARTHIUS_SERVICE_UNAVAILABLE = new ErrorType(
			"PVR_EVO_ERROR_3003_ARTHIUS_SERVICE_UNAVAILABLE");
	public static final ErrorType PVR_EVO_ERROR_3004_ARTHIUS_CLIENT_NON_ELIGIBLE = new ErrorType(
			"PVR_EVO_ERROR_3004_ARTHIUS_CLIENT_NON_ELIGIBLE");
	public static final ErrorType PVR_EVO_ERROR_4001_WRONG_UNIVERSE = new ErrorType("PVR_EVO_ERROR_4001_WRONG_UNIVERSE");
	public static final ErrorType PVR_EVO_ERROR_4002_INTERNAL_ERROR = new ErrorType("PVR_EVO_ERROR_4002_INTERNAL_ERROR");
	public static final ErrorType PVR_EVO_ERROR_4003_STB_UNREACHABLE = new ErrorType("PVR_EVO_ERROR_4003_STB_UNREACHABLE");
	public static final ErrorType PVR_EVO_ERROR_4004_SCHEDULED_RECORD_NOT_FOUND = new ErrorType("PVR_EVO_ERROR_4004_SCHEDULED_RECORD_NOT_FOUND");
	public static final ErrorType PVR_EVO_ERROR_4005_DELETE_FAILED = new ErrorType("PVR_EVO_ERROR_4005_DELETE_FAILED");
	public static final ErrorType PVR_EVO_ERROR_4006_RECORD_NOT_FOUND = new ErrorType("PVR_EVO_ERROR_4006_RECORD_NOT_FOUND");
	public static final ErrorType PVR_EVO_ERROR_4007_INTERNAL_ERROR = new ErrorType("PVR_EVO_ERROR_4007_INTERNAL_ERROR");
	public static final ErrorType PVR_EVO_ERROR_4008_SCHEDULE_RECORD_CONFLICT = new ErrorType("PVR_EVO_ERROR_4008_SCHEDULE_RECORD_CONFLICT");
	public static final ErrorType PVR_EVO_ERROR_4009_INTERNAL_ERROR = new ErrorType("PVR_EVO_ERROR_4009_INTERNAL_ERROR");
	public static final ErrorType PVR_EVO_ERROR_4011_INSUFFICIENT_STORAGE = new ErrorType("PVR_EVO_ERROR_4011_INSUFFICIENT_STORAGE");
	public static final ErrorType PVR_EVO_ERROR_4012_INTERNAL_ERROR = new ErrorType("PVR_EVO_ERROR_4012_INTERNAL_ERROR");
	public static final ErrorType PVR_EVO_ERROR_4013_SCHEDULE_RECORD_FAILED = new ErrorType("PVR_EVO_ERROR_4013_SCHEDULE_RECORD_FAILED");

	public static final ErrorType PVR_EVO_ERROR_4100_SLEEP_WARNING_ON_RECORD = new ErrorType("PVR_EVO_ERROR_4100_SLEEP_WARNING_ON_RECORD");
	public static final ErrorType PVR_EVO_ERROR_4101_ERROR_AVAILABLESPACE_WARNING_ON_RECORD = new ErrorType(
			"PVR_EVO_ERROR_4101_ERROR_AVAILABLESPACE_WARNING_ON_RECORD");
	public static final ErrorType PVR_EVO_ERROR_4105_INTERNAL_ERROR = new ErrorType("PVR_EVO_ERROR_4105_INTERNAL_ERROR");
	public static final ErrorType PVR_EVO_ERROR_4911_INSUFFICIENT_STORAGE = new ErrorType("PVR_EVO_ERROR_4911_INSUFFICIENT_STORAGE");

	/**
	 * Of the 5xxx line errors, only 5001 to 5003 get a message resource below, while 5004 and 5005
	 * can be resolved by fromCode but have no entry in errorMessages.
	 */
	public static final ErrorType PVR_EVO_ERROR_5001_TERMINATED_LINE = new ErrorType("PVR_EVO_ERROR_5001_TERMINATED_LINE");
	public static final ErrorType PVR_EVO_ERROR_5002_SUSPENDED_LINE = new ErrorType("PVR_EVO_ERROR_5002_SUSPENDED_LINE");
	public static final ErrorType PVR_EVO_ERROR_5003_NOT_ELIGIBLE_LINE = new ErrorType("PVR_EVO_ERROR_5003_NOT_ELIGIBLE_LINE");
	public static final ErrorType PVR_EVO_ERROR_5004_NO_ELIGIBLE_LINE = new ErrorType("PVR_EVO_ERROR_5004_NO_ELIGIBLE_LINE");
	public static final ErrorType PVR_EVO_ERROR_5005_NO_DSL_OR_THD_LINE = new ErrorType("PVR_EVO_ERROR_5005_NO_DSL_OR_THD_LINE");

	public static final ErrorType PVR_7000_EPG_SERVICE_NOT_FOUND = new ErrorType("PVR_7000_EPG_SERVICE_NOT_FOUND");
	public static final ErrorType PVR_7001_EPG_PROGRAM_NOT_FOUND = new ErrorType("PVR_7001_EPG_PROGRAM_NOT_FOUND");
	public static final ErrorType PVR_7002_EPG_SERVICE_UNAVAILABLE = new ErrorType("PVR_7002_EPG_SERVICE_UNAVAILABLE");

	/**
	 * The 8xxx group is mapped in ERROR_BY_CODE, but none of these types gets a message resource
	 * in the static block.
	 */
	public static final ErrorType PVR_8200_FABRIX_NETWORK_ERROR = new ErrorType("PVR_8200_FABRIX_NETWORK_ERROR");
	public static final ErrorType PVR_8201_FABRIX_CONNECTION_TIMEOUT = new ErrorType("PVR_8201_FABRIX_CONNECTION_TIMEOUT");
	public static final ErrorType PVR_8202_FABRIX_REQUEST_TIMEOUT = new ErrorType("PVR_8202_FABRIX_REQUEST_TIMEOUT");

	public static final ErrorType PVR_8400_FABRIX_BAD_REQUEST = new ErrorType("PVR_8400_FABRIX_BAD_REQUEST");
	public static final ErrorType PVR_8470_FABRIX_ARGUMENT_VALIDATION_ERROR = new ErrorType("PVR_8470_FABRIX_ARGUMENT_VALIDATION_ERROR");
	public static final ErrorType PVR_8471_FABRIX_UNKNOWN_SUBSCRIBER_ID = new ErrorType("PVR_8471_FABRIX_UNKNOWN_SUBSCRIBER_ID");
	public static final ErrorType PVR_8481_FABRIX_UNKNOWN_CHANNEL = new ErrorType("PVR_8481_FABRIX_UNKNOWN_CHANNEL");
	public static final ErrorType PVR_8489_FABRIX_WRONG_TIME_BOUNDARIES = new ErrorType("PVR_8489_FABRIX_WRONG_TIME_BOUNDARIES");

	public static final ErrorType PVR_8500_FABRIX_INTERNAL_SERVER_ERROR = new ErrorType("PVR_8500_FABRIX_INTERNAL_SERVER_ERROR");
	public static final ErrorType PVR_8600_FABRIX_UNKNOWN_ERROR = new ErrorType("PVR_8600_FABRIX_UNKNOWN_ERROR");

	/**
	 * 9000 and 9110 are resolvable through fromCode but have no message registered here; 9001,
	 * 9002, 9004, 9005, 9006 and 9009 do.
	 */
	public static final ErrorType PVR_EVO_ERROR_9000_TIMEOUT_OCCURED = new ErrorType("PVR_EVO_ERROR_9000_TIMEOUT_OCCURED");
	public static final ErrorType PVR_EVO_ERROR_9001_INVALID_ARGS = new ErrorType("PVR_EVO_ERROR_9001_INVALID_ARGS");
	public static final ErrorType PVR_EVO_ERROR_9002_ACCESS_DENIED = new ErrorType("PVR_EVO_ERROR_9002_ACCESS_DENIED");

	public static final ErrorType PVR_EVO_ERROR_9004_TOKEN_NOT_FOUND = new ErrorType("PVR_EVO_ERROR_9004_TOKEN_NOT_FOUND");
	public static final ErrorType PVR_EVO_ERROR_9005_SESSION_UNAVAILABLE = new ErrorType("PVR_EVO_ERROR_9005_SESSION_UNAVAILABLE");
	public static final ErrorType PVR_EVO_ERROR_9006_MYSQL_EXCEPTION = new ErrorType("PVR_EVO_ERROR_9006_MYSQL_EXCEPTION");

	public static final ErrorType PVR_EVO_ERROR_9009_SUBSCRIPTION_NOT_FOUND = new ErrorType("PVR_EVO_ERROR_9009_SUBSCRIPTION_NOT_FOUND");
	public static final ErrorType PVR_EVO_ERROR_9110_BAD_APPLICATION_STATE = new ErrorType("PVR_EVO_ERROR_9110_BAD_APPLICATION_STATE");
	/**
	 * The 10000 to 10004 backend types are mapped by code only; none has a message resource in
	 * this class.
	 */
	public static final ErrorType PVR_EVO_ERROR_10000_BACKEND_SERVICE_UNAVAILABLE = new ErrorType(
			"PVR_EVO_ERROR_10000_BACKEND_SERVICE_UNAVAILABLE");
	public static final ErrorType PVR_EVO_ERROR_10001_BACKEND_NOT_FOUND = new ErrorType("PVR_EVO_ERROR_10001_BACKEND_NOT_FOUND");
	public static final ErrorType PVR_EVO_ERROR_10002_BACKEND_TOO_MANY_RESULTS = new ErrorType("PVR_EVO_ERROR_10002_BACKEND_TOO_MANY_RESULTS");
	public static final ErrorType PVR_EVO_ERROR_10003_BACKEND_NOT_STARTOVER_ELIGIBLE = new ErrorType("PVR_EVO_ERROR_10003_BACKEND_NOT_STARTOVER_ELIGIBLE");
	public static final ErrorType PVR_EVO_ERROR_10004_BACKEND_NOT_NPVR_ELIGIBLE = new ErrorType("PVR_EVO_ERROR_10004_BACKEND_NOT_NPVR_ELIGIBLE");

	/**
	 * Has no numeric code: it appears neither in ERROR_BY_CODE nor in the static block, so
	 * fromCode never yields it and it can only be thrown by referring to the constant directly.
	 */
	public static final ErrorType PVR_EVO_ERROR_NO_TECH_ID_FOR_CHANNEL = new ErrorType("PVR_EVO_ERROR_NO_TECH_ID_FOR_CHANNEL");

	/**
	 * Keys are exact decimal strings, so a lookup matches only on identical text: "4008" resolves
	 * to the schedule-conflict type, while "04008" or " 4008" find nothing. Because the map is an
	 * anonymous subclass filled in its own initializer, its entries read the static constants when
	 * this field is initialized. Those constants are declared above it, so they are already set; a
	 * constant moved below this field would be stored as null.
	 */
	private static HashMap<String, ErrorType> ERROR_BY_CODE = new HashMap<String, ServiceException.ErrorType>() {
		// Required because the double-brace initializer creates a serializable anonymous HashMap
		// subclass.
		private static final long serialVersionUID = 6706082511807299312L;

		{
			// "0" is mapped explicitly to ServiceException.unknown rather than left to the
			// fallback in fromCode.
			put("0", ServiceException.unknown);
			put("500", PVR_EVO_ERROR_500_ALT);

			put("1001", PVR_EVO_ERROR_1001_CAS_ACCESS_DENIED);
			put("1002", PVR_EVO_ERROR_1002_CAS_SERVICE_UNAVAILABLE);
			put("1003", PVR_EVO_ERROR_1003_CAS_SESSION_UNAVAILABLE);
			put("1004", PVR_EVO_ERROR_1004_CAS_INVALID_TOKEN);
			put("1005", PVR_EVO_ERROR_1005_CAS_USER_NOT_FOUND);
			put("1006", PVR_EVO_ERROR_1006_CAS_ACCOUNT_LOCKED);

			// 1504 resolves to the inherited RECORD_CONFLICT type, not to a constant of this
			// class, and no message is registered for it in this class.
			put("1504", RECORD_CONFLICT);

			put("2001", PVR_2001_UPS_USER_NOT_FOUND);
			put("2002", PVR_2002_UPS_SERVICE_UNAVAILABLE);

			put("3001", PVR_EVO_ERROR_3001_ARTHIUS_CLIENT_SERVICE_ERROR);
			put("3002", PVR_EVO_ERROR_3002_ARTHIUS_CLIENT_IP_ERROR);
			put("3003", PVR_EVO_ERROR_3003_ARTHIUS_SERVICE_UNAVAILABLE);
			put("3004", PVR_EVO_ERROR_3004_ARTHIUS_CLIENT_NON_ELIGIBLE);

			put("4001", PVR_EVO_ERROR_4001_WRONG_UNIVERSE);
			put("4002", PVR_EVO_ERROR_4002_INTERNAL_ERROR);
			put("4003", PVR_EVO_ERROR_4003_STB_UNREACHABLE);
			put("4004", PVR_EVO_ERROR_4004_SCHEDULED_RECORD_NOT_FOUND);
			put("4005", PVR_EVO_ERROR_4005_DELETE_FAILED);
			put("4006", PVR_EVO_ERROR_4006_RECORD_NOT_FOUND);
			put("4007", PVR_EVO_ERROR_4007_INTERNAL_ERROR);
			put("4008", PVR_EVO_ERROR_4008_SCHEDULE_RECORD_CONFLICT);
			put("4009", PVR_EVO_ERROR_4009_INTERNAL_ERROR);
			// 4010 likewise resolves to the inherited NO_HDD_AVAILABLE type and sits between the
			// local 4009 and 4011 constants.
			put("4010", NO_HDD_AVAILABLE);
			put("4011", PVR_EVO_ERROR_4011_INSUFFICIENT_STORAGE);
			put("4012", PVR_EVO_ERROR_4012_INTERNAL_ERROR);
			put("4013", PVR_EVO_ERROR_4013_SCHEDULE_RECORD_FAILED);

			put("4100", PVR_EVO_ERROR_4100_SLEEP_WARNING_ON_RECORD);
			put("4101", PVR_EVO_ERROR_4101_ERROR_AVAILABLESPACE_WARNING_ON_RECORD);
			put("4105", PVR_EVO_ERROR_4105_INTERNAL_ERROR);
			// 4911 is a separate type from 4011 even though both names say insufficient storage,
			// and each has its own message resource.
			put("4911", PVR_EVO_ERROR_4911_INSUFFICIENT_STORAGE);

			put("5001", PVR_EVO_ERROR_5001_TERMINATED_LINE);
			put("5002", PVR_EVO_ERROR_5002_SUSPENDED_LINE);
			put("5003", PVR_EVO_ERROR_5003_NOT_ELIGIBLE_LINE);
			put("5004", PVR_EVO_ERROR_5004_NO_ELIGIBLE_LINE);
			put("5005", PVR_EVO_ERROR_5005_NO_DSL_OR_THD_LINE);

			put("7000", PVR_7000_EPG_SERVICE_NOT_FOUND);
			put("7001", PVR_7001_EPG_PROGRAM_NOT_FOUND);
			put("7002", PVR_7002_EPG_SERVICE_UNAVAILABLE);

			put("8200", PVR_8200_FABRIX_NETWORK_ERROR);
			put("8201", PVR_8201_FABRIX_CONNECTION_TIMEOUT);
			put("8202", PVR_8202_FABRIX_REQUEST_TIMEOUT);
			put("8400", PVR_8400_FABRIX_BAD_REQUEST);
			put("8470", PVR_8470_FABRIX_ARGUMENT_VALIDATION_ERROR);
			put("8471", PVR_8471_FABRIX_UNKNOWN_SUBSCRIBER_ID);
			put("8481", PVR_8481_FABRIX_UNKNOWN_CHANNEL);
			put("8489", PVR_8489_FABRIX_WRONG_TIME_BOUNDARIES);
			put("8500", PVR_8500_FABRIX_INTERNAL_SERVER_ERROR);
			put("8600", PVR_8600_FABRIX_UNKNOWN_ERROR);

			put("9000", PVR_EVO_ERROR_9000_TIMEOUT_OCCURED);
			put("9001", PVR_EVO_ERROR_9001_INVALID_ARGS);
			put("9002", PVR_EVO_ERROR_9002_ACCESS_DENIED);
			// 9003 resolves to the inherited casTokenExpiredFixe type; 9007 and 9008 are absent,
			// so those codes fall back to unknown.
			put("9003", casTokenExpiredFixe);
			put("9004", PVR_EVO_ERROR_9004_TOKEN_NOT_FOUND);
			put("9005", PVR_EVO_ERROR_9005_SESSION_UNAVAILABLE);
			put("9006", PVR_EVO_ERROR_9006_MYSQL_EXCEPTION);
			put("9009", PVR_EVO_ERROR_9009_SUBSCRIPTION_NOT_FOUND);
			put("9110", PVR_EVO_ERROR_9110_BAD_APPLICATION_STATE);
			put("10000", PVR_EVO_ERROR_10000_BACKEND_SERVICE_UNAVAILABLE);
			put("10001", PVR_EVO_ERROR_10001_BACKEND_NOT_FOUND);
			put("10002", PVR_EVO_ERROR_10002_BACKEND_TOO_MANY_RESULTS);
			put("10003", PVR_EVO_ERROR_10003_BACKEND_NOT_STARTOVER_ELIGIBLE);
			put("10004", PVR_EVO_ERROR_10004_BACKEND_NOT_NPVR_ELIGIBLE);

		}
	};

	static {
		// Runs after ERROR_BY_CODE and all constants are initialized, pairing ErrorType instances
		// with string resource ids in the inherited errorMessages map. Types left out here include
		// PVR_EVO_ERROR_500, 4013, 5004, 5005, the 7xxx and 8xxx groups, 9000, 9110, the 10000
		// group and NO_TECH_ID_FOR_CHANNEL. A new constant needs its own line here to get a
		// message from this block.
		errorMessages.put(PVR_EVO_ERROR_500_ALT, R.string.pvr_evo_error_500);
		errorMessages.put(PVR_EVO_ERROR_1001_CAS_ACCESS_DENIED, R.string.pvr_evo_error_1001);
		errorMessages.put(PVR_EVO_ERROR_1002_CAS_SERVICE_UNAVAILABLE, R.string.pvr_evo_error_1002);
		errorMessages.put(PVR_EVO_ERROR_1003_CAS_SESSION_UNAVAILABLE, R.string.pvr_evo_error_1003);
		errorMessages.put(PVR_EVO_ERROR_1004_CAS_INVALID_TOKEN, R.string.pvr_evo_error_1004);
		errorMessages.put(PVR_EVO_ERROR_1005_CAS_USER_NOT_FOUND, R.string.pvr_evo_error_1005);
		errorMessages.put(PVR_EVO_ERROR_1006_CAS_ACCOUNT_LOCKED, R.string.pvr_evo_error_1006);

		errorMessages.put(PVR_2001_UPS_USER_NOT_FOUND, R.string.pvr_evo_error_2001);
		errorMessages.put(PVR_2002_UPS_SERVICE_UNAVAILABLE, R.string.pvr_evo_error_2002);

		errorMessages.put(PVR_EVO_ERROR_3001_ARTHIUS_CLIENT_SERVICE_ERROR, R.string.pvr_evo_error_3001);
		errorMessages.put(PVR_EVO_ERROR_3002_ARTHIUS_CLIENT_IP_ERROR, R.string.pvr_evo_error_3002);
		errorMessages.put(PVR_EVO_ERROR_3003_ARTHIUS_SERVICE_UNAVAILABLE, R.string.pvr_evo_error_3003);
		errorMessages.put(PVR_EVO_ERROR_3004_ARTHIUS_CLIENT_NON_ELIGIBLE, R.string.pvr_evo_error_3004);

		errorMessages.put(PVR_EVO_ERROR_4001_WRONG_UNIVERSE, R.string.pvr_evo_error_4001);
		errorMessages.put(PVR_EVO_ERROR_4002_INTERNAL_ERROR, R.string.pvr_evo_error_4002);
		errorMessages.put(PVR_EVO_ERROR_4003_STB_UNREACHABLE, R.string.pvr_evo_error_4003);
		errorMessages.put(PVR_EVO_ERROR_4004_SCHEDULED_RECORD_NOT_FOUND, R.string.pvr_evo_error_4004);
		errorMessages.put(PVR_EVO_ERROR_4005_DELETE_FAILED, R.string.pvr_evo_error_4005);
		errorMessages.put(PVR_EVO_ERROR_4006_RECORD_NOT_FOUND, R.string.pvr_evo_error_4006);
		errorMessages.put(PVR_EVO_ERROR_4007_INTERNAL_ERROR, R.string.pvr_evo_error_4007);
		errorMessages.put(PVR_EVO_ERROR_4008_SCHEDULE_RECORD_CONFLICT, R.string.pvr_evo_error_4008);
		errorMessages.put(PVR_EVO_ERROR_4009_INTERNAL_ERROR, R.string.pvr_evo_error_4009);
		errorMessages.put(PVR_EVO_ERROR_4011_INSUFFICIENT_STORAGE, R.string.pvr_evo_error_4011);
		errorMessages.put(PVR_EVO_ERROR_4012_INTERNAL_ERROR, R.string.pvr_evo_error_4012);

		// The 4100 and 4101 warning types use longer resource names, unlike the numeric-only
		// pattern of the other entries.
		errorMessages.put(PVR_EVO_ERROR_4100_SLEEP_WARNING_ON_RECORD, R.string.pvr_evo_error_4100_sleep_warning_on_record);
		errorMessages.put(PVR_EVO_ERROR_4101_ERROR_AVAILABLESPACE_WARNING_ON_RECORD, R.string.pvr_evo_error_4101_available_space_warning_on_record);
		errorMessages.put(PVR_EVO_ERROR_4105_INTERNAL_ERROR, R.string.pvr_evo_error_4105);
		errorMessages.put(PVR_EVO_ERROR_4911_INSUFFICIENT_STORAGE, R.string.pvr_evo_error_4911);

		errorMessages.put(PVR_EVO_ERROR_5001_TERMINATED_LINE, R.string.pvr_evo_error_5001);
		errorMessages.put(PVR_EVO_ERROR_5002_SUSPENDED_LINE, R.string.pvr_evo_error_5002);
		errorMessages.put(PVR_EVO_ERROR_5003_NOT_ELIGIBLE_LINE, R.string.pvr_evo_error_5003);

		errorMessages.put(PVR_EVO_ERROR_9001_INVALID_ARGS, R.string.pvr_evo_error_9001);
		errorMessages.put(PVR_EVO_ERROR_9002_ACCESS_DENIED, R.string.pvr_evo_error_9002);

		errorMessages.put(PVR_EVO_ERROR_9004_TOKEN_NOT_FOUND, R.string.pvr_evo_error_9004);
		errorMessages.put(PVR_EVO_ERROR_9005_SESSION_UNAVAILABLE, R.string.pvr_evo_error_9005);
		errorMessages.put(PVR_EVO_ERROR_9006_MYSQL_EXCEPTION, R.string.pvr_evo_error_9006);

		errorMessages.put(PVR_EVO_ERROR_9009_SUBSCRIPTION_NOT_FOUND, R.string.pvr_evo_error_9009);

	}

	private String detail4;
	/**
	 * Set only by the three-argument constructor; every other constructor leaves it null.
	 */
	private String reference;

	/**
	 * Looks the text up in ERROR_BY_CODE and substitutes the inherited unknown type when there is
	 * no entry. For example, "8471" gives PVR_8471_FABRIX_UNKNOWN_SUBSCRIBER_ID, while "9999" or a
	 * null argument gives unknown, because HashMap.get returns null for a key it does not hold.
	 * The mapping from "0" to ServiceException.unknown is a real entry, so that case does not
	 * reach the fallback.
	 */
	public static ErrorType fromCode(String pErrorNumber) {
		ErrorType result = ERROR_BY_CODE.get(pErrorNumber);

		// Keeps callers from receiving null for unlisted codes, so they can construct an exception
		// directly from the result.
		if (result == null) {
			result = unknown;
		}

		return result;
	}

	/**
	 * Passes the type and detail to the parent and additionally records the reference, which no
	 * other constructor sets.
	 */
	public PvrEvoException(ErrorType pErrorType, String detail, String reference) {
		super(pErrorType, detail);

		this.reference = reference;
	}

	/**
	 * Keeps the underlying cause via the parent; detail and reference stay as the parent and the
	 * field defaults leave them.
	 */
	public PvrEvoException(ErrorType pErrorType, Throwable e) {
		super(pErrorType, e);
	}

	public PvrEvoException(ErrorType pErrorType) {
		super(pErrorType);
	}

	public PvrEvoException(ErrorType pErrorType, String detail) {
		super(pErrorType, detail);
	}

	/**
	 * Takes a cause and detail but no ErrorType, so which type the exception reports is decided by
	 * the parent constructor.
	 */
	public PvrEvoException(Throwable e, String detail) {
		super(e, detail);
	}

	/**
	 * Exposes the inherited detail field, the same value toString appends.
	 */
	public String getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		// Builds "SimpleName{code, detail}". Using getClass means a subclass prints its own name.
		// For example, a PvrEvoException of PVR_EVO_ERROR_4005_DELETE_FAILED with detail "no such
		// id" prints PvrEvoException{<that type's code>, no such id}.
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("{");
		buffer.append(getErrorType().getCode());

		// A null or empty detail is skipped entirely, so the output has no trailing ", " and ends
		// right after the code.
		if ((detail != null) && (!detail.isEmpty())) {
			buffer.append(", ").append(detail);
		}

		buffer.append("}");

		return buffer.toString();
	}
}
