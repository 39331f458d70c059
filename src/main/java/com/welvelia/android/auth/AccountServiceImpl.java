/*
 * Sends account lookups to the router's account managers and token creation and invalidation to
 * the token manager. Each token that comes back becomes an AuthToken of type CAS.
 */
package com.welvelia.android.auth;

import android.content.Context;

import com.welvelia.android.accounts.v3.api.AccountManagerInstance;
import com.welvelia.android.accounts.v3.api.AccountService;
import com.welvelia.android.accounts.v3.api.AccountServiceProvider;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;
import com.welvelia.android.accounts.v3.api.SFRBaseToken;
import com.welvelia.android.accounts.v3.api.TokenService;
import com.welvelia.android.accounts.v3.impl.AccountManagerRouter;
import com.welvelia.android.accounts.v3.impl.TokenManager;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.user.UserProfile;

import java.util.Collections;
import java.util.List;

/**
 * Operator accounts over the account managers of the router, with CAS tokens from the token
 * manager.
 */
public class AccountServiceImpl implements SFRAccountService {

    /**
     * Held as the TokenService interface, though the constructor takes the TokenManager.
     */
    private final TokenService tokenManager;

    private final AccountServiceProvider accountManagers;

    public AccountServiceImpl(Context context, TokenManager tokenManager, AccountManagerRouter accountManagers) {
        this.tokenManager = tokenManager;
        this.accountManagers = accountManagers;
    }

    @Override
    public List<SFRBaseAccount> getAccounts() {
        try {
            return accountManagers.getService(AccountManagerInstance.mainInstance).getAccounts();
        } catch (AccountServiceProvider.ProviderException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public AuthToken login(String login, String password) throws TokenService.AuthorizationException, TokenService.TokenException, TokenService.SessionException {
        // The token comes from the credentials alone; authorization, token and session errors pass
        // to the caller.
        return toAuthToken(tokenManager.createToken(login, password));
    }

    @Override
    public AccountService getAccountManager(AccountManagerInstance instance) throws AccountServiceProvider.ProviderException {
        return accountManagers.getService(instance);
    }

    @Override
    public AccountService getAccountManagerFor(SFRBaseAccount account) throws AccountServiceProvider.ProviderException {
        return accountManagers.getService(account);
    }

    @Override
    public AccountService getAccountManagerForRequest(UserProfile offer) throws AccountServiceProvider.ProviderException {
        // The offer is not consulted; every request gets the main instance.
        return accountManagers.getService(AccountManagerInstance.mainInstance);
    }

    @Override
    public AuthToken getToken(SFRBaseAccount account) throws TokenService.AuthorizationException, TokenService.TokenException, TokenService.SessionException,
            AccountServiceProvider.ProviderException, AccountService.ServiceException, AccountService.AccountStateException {
        // The token is made from the account's stored credential; every listed exception passes to
        // the caller.
        return toAuthToken(tokenManager.createToken(account));
    }

    @Override
    public void removeAccount(SFRBaseAccount account) {
        // Only the tokens are invalidated; the account itself is left in place.
        tokenManager.invalidateToken(account);
    }

    private static AuthToken toAuthToken(SFRBaseToken token) {
        // Only the token string is copied over; the type is always CAS.
        return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken(token.token).build();
    }
}
