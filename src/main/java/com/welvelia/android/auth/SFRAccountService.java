package com.welvelia.android.auth;

import com.welvelia.android.accounts.v3.api.AccountManagerInstance;
import com.welvelia.android.accounts.v3.api.AccountService;
import com.welvelia.android.accounts.v3.api.AccountServiceProvider;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;
import com.welvelia.android.accounts.v3.api.TokenService;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.user.UserProfile;

import java.util.List;

/**
 * The operator accounts kept by the account managers of this device, and their CAS tokens.
 */
public interface SFRAccountService {

    List<SFRBaseAccount> getAccounts();

    /**
     * Exchanges a login and password for a CAS token, without storing the account.
     */
    AuthToken login(String login, String password) throws TokenService.AuthorizationException, TokenService.TokenException, TokenService.SessionException;

    AccountService getAccountManager(AccountManagerInstance instance) throws AccountServiceProvider.ProviderException;

    AccountService getAccountManagerFor(SFRBaseAccount account) throws AccountServiceProvider.ProviderException;

    /**
     * The account manager that keeps the accounts of the given offer.
     */
    AccountService getAccountManagerForRequest(UserProfile offer) throws AccountServiceProvider.ProviderException;

    /**
     * A CAS token for a stored account, from its stored credential.
     */
    AuthToken getToken(SFRBaseAccount account) throws TokenService.AuthorizationException, TokenService.TokenException, TokenService.SessionException,
            AccountServiceProvider.ProviderException, AccountService.ServiceException, AccountService.AccountStateException;

    /**
     * Forgets the tokens granted to the account; the account stays in the device's account
     * manager.
     */
    void removeAccount(SFRBaseAccount account);
}
