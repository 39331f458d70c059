/*
 * Implements the Android account authenticator for one account type. Adding, confirming and
 * updating credentials do not act directly: each returns an intent that opens a login activity.
 * getAuthToken exchanges the stored, decrypted password for a token through the credential
 * fetcher. Each fetch attempt, success or error, is reported to the application's session
 * callback. After a success, the cached user profile and feature list are refreshed into account
 * user data once their expiry has passed, and hasFeatures later reads that list back through
 * AccountFeatureUtils. Expiry times are stored as millisecond strings set one day ahead.
 */
package com.welvelia.android.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.d.token.CredentialFetcher;
import com.welvelia.android.accounts.profile.UserProfile;
import com.welvelia.android.accounts.auth.crypto.SecretStrings;
import com.welvelia.android.accounts.service.ServiceProvider;
import com.welvelia.android.accounts.view.activity.AuthenticatorActivity;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.sea.report.ReportCallback;
import com.welvelia.android.sea.error2.ErrorResultBuilder;

public class SfrAccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Taken from serviceProvider.getTokenStore; used only to look up a user profile from a token
	 * that was just fetched.
	 */
	private AccountLookup profileFetcher;
	/**
	 * Exchanges the account name and decrypted password for an auth token, throwing AuthException
	 * on failure.
	 */
	private final CredentialFetcher tokenStore;
	private final Context context;
	private static final String EMPTY_STRING = "";
	/**
	 * Default login activity, replaced only when the constructor receives a non-null activity
	 * class.
	 */
	private Class<?> activityClass = AuthenticatorActivity.class;
	/**
	 * Receives one result record for each token fetch attempt, whether it succeeds or fails.
	 */
	private ReportCallback sessionManager;

	/**
	 * The application context must be a BaseApplication, or the cast throws ClassCastException. A
	 * null activity keeps the default activity class.
	 */
	public SfrAccountAuthenticator(Context context, Class<?> activity,
			ServiceProvider serviceProvider) {
		super(context);
		this.context = context;
		if (activity != null) {
			activityClass = activity;
		}
		profileFetcher = serviceProvider.getTokenStore(context);
		tokenStore = serviceProvider.getCredentialFetcher(context);
		sessionManager = ((BaseApplication) context.getApplicationContext())
				.getSessionManager();
	}

	public SfrAccountAuthenticator(Context context,
			ServiceProvider serviceProvider) {
		this(context, null, serviceProvider);
	}

	/**
	 * Nothing is stored here. The response and request arguments are packed into the activity
	 * intent so the activity can finish the flow and answer AccountManager.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authType, String[] requiredFeatures,
			Bundle options) {
		Intent intent = buildActivityIntent(options);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra("com.welvelia.android.accounts.accountType", accountType);
		intent.putExtra("com.welvelia.android.accounts.authType", authType);
		intent.putExtra("com.welvelia.android.accounts.requiredFeatures", requiredFeatures);
		intent.putExtra("com.welvelia.android.accounts.options", options);

		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		Intent intent = buildActivityIntent(options);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra("com.welvelia.android.accounts.confirmCredentials", true);
		intent.putExtra("com.welvelia.android.accounts.username", account.name);
		intent.putExtra("com.welvelia.android.accounts.accountType", account.type);
		intent.putExtra("com.welvelia.android.accounts.options", options);
		// The data path marks this as the confirm flow; the other intent builders use update and
		// change.
		intent.setData(Uri.parse("/acctmgr/confirm"));
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);

		return result;
	}

	/**
	 * Targets the component named in the options' ACTIVITY_INTENT array, as package then class,
	 * only when isCallerComponent accepts it; otherwise activityClass in this app is used.
	 * Example: {"p", "p.Login"} is used when the caller package is "p", while the same array from
	 * another caller falls back to the default.
	 */
	private Intent buildActivityIntent(Bundle options) {
		String[] activity = null;
		if (options != null) {
			activity = options
					.getStringArray("ACTIVITY_INTENT");
		}
		Intent intent;
		if (activity == null || !isCallerComponent(activity, options)) {
			intent = new Intent(context, activityClass);
		} else {
			intent = new Intent();
			intent.setComponent(new ComponentName(activity[0], activity[1]));
		}
		return intent;
	}

	/**
	 * Requires at least two non-empty entries. The package must equal this app's package or the
	 * caller package that AccountManager placed in the options. options is non-null here because
	 * the array was read from it.
	 */
	private boolean isCallerComponent(String[] activity, Bundle options) {
		if (activity.length < 2 || TextUtils.isEmpty(activity[0])
				|| TextUtils.isEmpty(activity[1])) {
			return false;
		}
		String callerPackage = options
				.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME);
		return activity[0].equals(context.getPackageName())
				|| activity[0].equals(callerPackage);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		// Returns a fixed version property and never an intent.
		Bundle bundle = new Bundle();
		bundle.putString("PROPERTY_CURRENT_VERSION",
				"1.0");
		return bundle;
	}

	@Override
	public Bundle getAuthToken(final AccountAuthenticatorResponse response,
			final Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Bundle result;

		// Only this token type is served. Any other type gets a bundle holding just an error
		// message.
		if (!authTokenType.equals("com.welvelia.android.sso")) {
			result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE,
					"invalid authTokenType");
		} else {
			String token = null;
			AccountManager am = getAccountManager();
			String password = am.getPassword(account);
			// The stored password is decrypted with the account name. A null result skips the
			// fetch, so the call ends with the update intent.
			password = SecretStrings.decrypt(account.name, password);
			if (password != null) {
				AccountFeatureUtils.firstFeature(am
						.getUserData(account, "com.welvelia.android.feature.list"));
				try {
					token = tokenStore.fetchCredential(account.name, password);
					sessionManager.onResult(SfrAccount.create()
							.setAction("get_auth_token")
							.setStatus("ok").setMessage(EMPTY_STRING)
							.build());
					// Stores the token expiry as a decimal millisecond string one day (86,400,000
					// ms) after now. For example, a current time of 1,000 stores "86401000".
					am.setUserData(account,
							"com.welvelia.android.TOKEN_EXPIRATION_TIME",
							System.currentTimeMillis()
									+ 86400000L
									+ "");
				} catch (AuthException e) {
					sessionManager.onResult(SfrAccount.create()
							.setAction("get_auth_token")
							.setStatus("error")
							.setError(e).build());
					// rejected credentials: forget the stored password so the user is asked again
					if (e.errorCode == -50
							|| e.errorCode == -51) {
						am.setPassword(account, null);
						am.setUserData(account, "com.welvelia.android.TOKEN_EXPIRATION_TIME", null);
						// Clearing the token makes this same call fall through to the update
						// intent instead of returning a token.
						token = null;
					} else {
						// Any other auth error reaches AccountManager as a network error, so no
						// bundle is returned.
						throw new NetworkErrorException(e.getMessage());
					}
				}
				try {
					// The profile is refreshed only when a token is in hand and the stored UPS
					// expiry is missing, empty or past.
					if (token != null
							&& isUpsExpired(am, account)) {
						UserProfile up = fetchUserProfile(account, am, token);
						// The UPS expiry moves forward only when a profile with a line type other
						// than NONE comes back. Otherwise the next token request tries the lookup
						// again.
						if (up != null
								&& !up.getLineType().equals(UserProfile.LineType.NONE)) {
							am.setUserData(
									account,
									"com.welvelia.android.UPS_EXPIRATION_TIME",
									System.currentTimeMillis()
											+ 86400000L
											+ "");
						}
					}
				} catch (AuthException e) {
					// a failed profile refresh does not prevent returning the token
				}
			}
			// A null or empty token, from an undecryptable password, rejected credentials or an
			// empty fetch result, yields the update intent so the user can sign in again.
			if (!TextUtils.isEmpty(token)) {
				result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME,
						account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE,
						account.type);
				result.putString(AccountManager.KEY_AUTHTOKEN, token);
			} else {
				final Intent intent = buildUpdateIntent(response, account,
						authTokenType, options);
				result = new Bundle();
				result.putParcelable(AccountManager.KEY_INTENT, intent);
			}
		}
		return result;
	}

	/**
	 * A missing or empty stored time counts as expired. Otherwise the stored milliseconds are
	 * compared with now: stored 5,000 at now 6,000 is expired. A non-numeric value makes
	 * Long.valueOf throw NumberFormatException.
	 */
	private boolean isUpsExpired(AccountManager am, final Account account) {
		String tokenValidityTimeString = am.getUserData(account, "com.welvelia.android.UPS_EXPIRATION_TIME");
		if (tokenValidityTimeString == null || tokenValidityTimeString.isEmpty() || Long.valueOf(tokenValidityTimeString).compareTo(Long.valueOf(System.currentTimeMillis())) < 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Lookup errors propagate as AuthException. Failures while writing the serialized profile and
	 * the package-name feature list into user data are swallowed, so the profile is still
	 * returned. The list written here is the one hasFeatures reads.
	 */
	private UserProfile fetchUserProfile(final Account account,
			AccountManager am, String token) throws AuthException {
		UserProfile up;
		up = profileFetcher.lookupAccount(token);
		try {
			am.setUserData(account, "com.welvelia.android.userDataProfile",
					UserProfile.Builder.serialize(up));
			am.setUserData(account, "com.welvelia.android.feature.list",
					up.getPackageNames());
		} catch (Exception e) {
		}
		return up;
	}

	/**
	 * Fetched from the context on each call rather than kept in a field.
	 */
	AccountManager getAccountManager() {
		return AccountManager.get(context);
	}

	/**
	 * Unlike the other builders, this one carries the token type instead of the options, and it
	 * uses the update data path.
	 */
	private Intent buildUpdateIntent(
			final AccountAuthenticatorResponse response, final Account account,
			String authTokenType, Bundle options) {
		final Intent intent = buildActivityIntent(options);
		intent.putExtra("com.welvelia.android.accounts.username", account.name);
		intent.putExtra("com.welvelia.android.accounts.accountType", account.type);
		intent.putExtra("com.welvelia.android.accounts.authtokenType", authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.setData(Uri.parse("/acctmgr/update"));
		return intent;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	/**
	 * Answered at once from the cached feature list. The result is true when no list has been
	 * stored yet.
	 */
	@Override
	public Bundle hasFeatures(final AccountAuthenticatorResponse response,
			final Account account, final String[] features) {
		Bundle result = new Bundle();
		result.putBoolean(
				AccountManager.KEY_BOOLEAN_RESULT,
				AccountFeatureUtils.hasFeatures(getAccountManager(), account,
						features));
		return result;
	}

	/**
	 * Same intent pattern as addAccount, marked with the change data path.
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authType, Bundle options) {

		Intent intent = buildActivityIntent(options);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra("com.welvelia.android.accounts.username", account.name);
		intent.putExtra("com.welvelia.android.accounts.accountType", account.type);
		intent.putExtra("com.welvelia.android.accounts.authType", authType);
		intent.putExtra("com.welvelia.android.accounts.options", options);
		intent.setData(Uri.parse("/acctmgr/change"));
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}
}
