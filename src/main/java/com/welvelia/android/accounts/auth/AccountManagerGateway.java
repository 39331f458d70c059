/*
 * Implements AccountGateway on Android's AccountManager, turning every login into an Account whose
 * type is the client id from TokenSource. Passwords are stored after SecretStrings encrypts them
 * from the login and password. Tokens are written through AuthTokenStore but peeked directly from
 * AccountManager. Account creation retries once after removing a leftover account, and each
 * outcome is reported to the SessionTracker.
 */
package com.welvelia.android.accounts.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import com.welvelia.android.accounts.AccountFeatureUtils;
import com.welvelia.android.accounts.SfrAccount;
import com.welvelia.android.accounts.auth.crypto.SecretStrings;
import com.welvelia.android.accounts.auth2.AuthTokenStore;
import com.welvelia.android.accounts.auth2.TokenSource;
import com.welvelia.android.accounts.auth2.AuthException;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.sea.session.SessionTracker;

public class AccountManagerGateway implements AccountGateway {

	private static final String EMPTY_VALUE = "";

	private final AccountManager accountManager;

	/**
	 * Its getToken value is the account type of every Account built here, and getClientId returns
	 * the same value.
	 */
	private final TokenSource clientIdProvider;

    private AuthTokenStore tokenStore;

    private SessionTracker eventLogger;

	public AccountManagerGateway(AccountManager accountManager, TokenSource clientIdProvider, AuthTokenStore authTokenStore, SessionTracker eventLogger) {
		this.accountManager = accountManager;
		this.clientIdProvider = clientIdProvider;
		this.tokenStore = authTokenStore;
        this.eventLogger = eventLogger;
	}

    @Override
    public Account getAccount(String login, String password) {
		// No lookup is done: the Account is built from the login, and setPassword applies to the
		// account with that name and type.
		Account account = buildAccount(login);
        String encrypted = SecretStrings.encrypt( login, password);

        accountManager.setPassword(account, encrypted);
        return account;
    }

    @Override
    public void logout(String login) {
        Account account = buildAccount(login);
		// Logout clears both the stored password and the SSO token; an AuthException while
		// clearing the token is caught here and not passed on.
		accountManager.setPassword(account, null);
        try {

            tokenStore.storeToken( account, "com.welvelia.android.sso", null);
        } catch (com.welvelia.android.accounts.auth2.AuthException e) {

        }

    }

    @Override
    public String fetchToken(String login) throws AuthException {
        Account account = buildAccount(login);

        return tokenStore.getToken( account );
    }

	/**
	 * Two calls with the same login produce equal Accounts only while the client id returned by
	 * TokenSource stays the same.
	 */
	Account buildAccount(String login) {
		return new Account(login, clientIdProvider.getToken());
	}

	@Override
	public Account createAccount(LoginModel loginModel) throws com.welvelia.android.accounts.auth3.AuthException {
		Account account = buildAccount(loginModel.getLogin());

        String encrypted = SecretStrings.encrypt(loginModel.getLogin(), loginModel.getPassword());

        if ( !accountManager.addAccountExplicitly(account, encrypted, null) ){
            // removeAccountExplicitly exists only from API 22; older versions use removeAccount
            // and wait for its result before the retry.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(account);
            } else {
                try {
                    accountManager.removeAccount(account, null, null).getResult();
                } catch (Exception e) {
                }
            }

            // addAccountExplicitly returns false when the account already exists or cannot be
            // added, which is what leads to this single remove-and-retry.
            if (!accountManager.addAccountExplicitly(account, encrypted, null)) {
                final String errorMsg = "Failed to add account in android accountManager (SDK " + android.os.Build.VERSION.SDK_INT + ")";
                eventLogger.onResult( SfrAccount.create().setCategory("account_creation").setStatus("failure").setDetail(errorMsg).build());

                // Only a failed second attempt throws, after the failure event is logged; the
                // caller gets error code -60 and a message that includes the SDK level.
                throw new com.welvelia.android.accounts.auth3.AuthException(-60, errorMsg);
            } else {
                eventLogger.onResult( SfrAccount.create().setCategory("account_creation").setStatus("success").setDetail("second try").build());
            }
        } else {
            eventLogger.onResult( SfrAccount.create().setCategory("account_creation").setStatus("success").setDetail("first try").build());
        }

        // Reached only after one of the two add attempts has succeeded.
        accountManager.setUserData( account, "com.welvelia.android.userdata.version", "1.0");

		// A null or empty feature array leaves the feature list key unset.
		if ( loginModel.getRequiredFeatures() != null && loginModel.getRequiredFeatures().length > 0) {
			accountManager.setUserData( account, "com.welvelia.android.feature.list", AccountFeatureUtils.joinFeatures( loginModel.getRequiredFeatures() ));
		}

		return account;
	}

	@Override
	public void setUserData(String login , String key, String value) {
		Account account = buildAccount(login);
		accountManager.setUserData( account, key, value);
	}

	@Override
	public String getUserData(String login, String key) {
		Account account = buildAccount(login);
		return accountManager.getUserData( account, key);
	}
	
	@Override
	public String getClientId() {
		return clientIdProvider.getToken();
	}

	@Override
	public void storeToken(String code, LoginModel loginModel, String type, long duration) {
		Account account = buildAccount( loginModel.getLogin());
		try {

			// The duration is passed through unchanged; an AuthException from the store is caught
			// here and not passed on.
			tokenStore.storeToken( account, type, code, duration);
		} catch (com.welvelia.android.accounts.auth2.AuthException e) {

		}
	}

	@Override
	public String peekToken(LoginModel loginModel, String type) {
		Account account = buildAccount( loginModel.getLogin() );
		// Reads the cached token of this type directly from AccountManager rather than through the
		// AuthTokenStore that storeToken writes to; AccountManager returns null when no token is
		// cached.
		return accountManager.peekAuthToken(account, type);
	}
}
