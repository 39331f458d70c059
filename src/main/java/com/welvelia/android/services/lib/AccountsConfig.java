package com.welvelia.android.services.lib;

import com.welvelia.android.accounts.auth2.TokenSource;

/** Accounts service configuration providing the token used by the accounts service.
 */
public class AccountsConfig extends TokenSource
{
    /** Default Constructor
     */
    public AccountsConfig()
    {
        super();
    }

    @Override
    public String getToken()
    {
        // Always the same constant, whatever the account state.
        return "com.welvelia.android";
    }
}
