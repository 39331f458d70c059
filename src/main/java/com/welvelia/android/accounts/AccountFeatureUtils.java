package com.welvelia.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

public class AccountFeatureUtils {
	private static final String EMPTY_STRING = "";

	/**
	 * Returns the element only when the array has exactly one; a null, empty or longer array gives
	 * EMPTY_STRING, e.g. {"a","b"}.
	 */
	public static String firstOrEmpty(String[] array) {
		return array == null || array.length == 0 ? EMPTY_STRING
				: array.length == 1 ? array[0] : EMPTY_STRING;
	}

	public static String firstFeature(String features) {
		// A limit of -1 keeps trailing empty entries, so "a," splits into two and yields
		// EMPTY_STRING.
		return features == null ? EMPTY_STRING : firstOrEmpty(features.split(
				",", -1));
	}

	public static String joinFeatures(String[] requiredFeatures) {
		return requiredFeatures == null || requiredFeatures.length == 0 ? null
				: TextUtils.join(",", requiredFeatures);
	}

	public static boolean hasFeatures(AccountManager am, Account account,
			String[] requiredFeatures) {
		String accountFeatures = am.getUserData(account,
				"com.welvelia.android.feature.list");
		return containsAllFeatures(accountFeatures, requiredFeatures);
	}

	/**
	 * A null subset or a missing or empty feature list counts as a match. Each feature is checked
	 * against the whole comma-separated entries of the joined string.
	 */
	public static boolean containsAllFeatures(String features, String[] subset) {
		if (subset == null || features == null || features.isEmpty()) {
			return true;
		}
		for (String feature : subset) {
			if (!("," + features + ",").contains("," + feature + ",")) {
				return false;
			}
		}
		return true;
	}
}
