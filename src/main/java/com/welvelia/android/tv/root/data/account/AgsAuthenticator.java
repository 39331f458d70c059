package com.welvelia.android.tv.root.data.account;

import android.content.Intent;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.login.callbacks.IntentResultCallback;
import com.welvelia.android.accounts.login.callbacks.LoginStarter;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

/**
 * Custom authenticator that delegates to the AGS service.
 */
public class AgsAuthenticator implements LoginStarter {

    /**
     * Logger.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AgsAuthenticator.class);

    /**
     * Configuration provider.
     */
    private ConfigProvider config;
    /**
     * AGS authenticator.
     */
    private AccountRepository agsAuthenticator;
    /**
     * Main delegate to the real implementation.
     */
    private LoginStarter delegate;
    /**
     * Whether the AGS authentication is used instead of the delegate.
     */
    private boolean enabled;

    /**
     * Default constructor.
     *
     * @param previous The delegate
     * @param config   The configuration provider
     */
    public AgsAuthenticator(final LoginStarter previous, final ConfigProvider config) {
        super();
        delegate = previous;
        this.config = config;
        agsAuthenticator = AccountRepository.getInstance(config);
    }

    /**
     * Enables or disables the AGS authentication.
     *
     * @param enabled true or false
     */
    public void setEnabled(final boolean enabled) {
        // This defaults to false, so start() delegates until it is set to true.
        this.enabled = enabled;
    }

    @Override
    public void start(final LoginModel loginModel, final IntentResultCallback callback, final Object... args) {
        // When enabled, loginModel and args are ignored and the account is created from the
        // network with the SFR_AGS source.
        if (enabled) {

            ValueCallback<Subscription, ServiceException> accountCallback =
                    new ValueCallback<Subscription, ServiceException>() {

                        @Override
                        public void onValue(final Subscription subscription) {
                            // A null callback is allowed, and the outcome is then dropped.
                            if (callback != null) {
                                callback.onSuccess(buildResultIntent(subscription));
                            }
                        }

                        @Override
                        public void onError(final ServiceException e) {
                            if (callback != null) {
                                // The service error is turned into an AccountException that
                                // carries only its message.
                                callback.onError(new AccountException(e.getMessage()), new Object[0]);
                            }
                        }
                    };

            agsAuthenticator.createSFRAccountFromNetwork(ServiceInfo2.Source.SFR_AGS, accountCallback);
        } else {
            // When disabled, all arguments pass through to the wrapped starter unchanged.
            delegate.start(loginModel, callback, args);
        }
    }

    /**
     * Build result intent.
     *
     * @param subscription The created owner subscription
     * @return The result intent without delivery.
     */
    Intent buildResultIntent(final Subscription subscription) {

        Intent intent = new Intent();
        // The success flag is always true here, because failures go through onError instead. The
        // subscription is stored under BUNDLE_KEY_ACCOUNT_AGS.
        intent.putExtra("booleanResult", true);
        intent.putExtra("BUNDLE_KEY_ACCOUNT_AGS", subscription);

        return intent;
    }

}
