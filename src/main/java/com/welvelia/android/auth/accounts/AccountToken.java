package com.welvelia.android.auth.accounts;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;

/**
 * Interface utilisé pour détecter la correspondance de compte
 */
public interface AccountToken {

    /**
     * True when this stored account matches the given login and provider.
     */
    boolean matchesAccount(String login, ServiceInfo2.Source provider);

    ServiceInfo2.Source getProvider();
}
