package com.welvelia.android.tv.api.tv.response;

import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ServiceException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the GAIA auth parameters of the API requests.
 *
 */
public class AuthHeaders {

    private static final Logger LOG = LoggerFactory.getLogger(AuthHeaders.class);


    /**
     * Builds a map of GAIA auth headers for the specified subscriptions.
     *
     * @param accountService Service allowing to retrieve subscription auth tokens and build GAIA header keys.
     * @param subscription Subscriptions for which we would like the auth headers for the corresponding GAIA account.
     *
     * @return Map containing auth headers saying {key/value}
     */
    public static Map<String, String> buildAuthHeaders(AccountService2 accountService,
                                                       ServiceInfo2.Kind... subscription)
            throws AccountService2.AccountException {

        // Kinds that are not looked up stay null, and a null subscription yields no token below.
        Subscription fixeSubs = null;
        Subscription mobileSubs = null;
        Subscription ottSubs = null;

        // With no kinds, or with two or more, the given list is ignored and all three kinds are
        // looked up. Exactly one kind narrows the lookup to that kind.
        if (subscription == null || subscription.length == 0 || subscription.length >= 2) {
            fixeSubs = accountService.findOffer(ServiceInfo2.Kind.FIXE);
            mobileSubs = accountService.findOffer(ServiceInfo2.Kind.MOBILE);
            ottSubs = accountService.findOffer(ServiceInfo2.Kind.OTT);
        } else {
            // A null element would make this switch throw NullPointerException.
            switch (subscription[0]) {
                case FIXE:
                    fixeSubs = accountService.findOffer(ServiceInfo2.Kind.FIXE);
                    break;
                case MOBILE:
                    mobileSubs = accountService.findOffer(ServiceInfo2.Kind.MOBILE);
                    break;
                case OTT:
                    ottSubs = accountService.findOffer(ServiceInfo2.Kind.OTT);
                    break;
            }
        }

        // Delegates so that both overloads apply the same token rules.
        return buildAuthHeaders(accountService, fixeSubs, mobileSubs, ottSubs);
    }


    /**
     * Builds a map of GAIA auth headers for the specified subscriptions.
     *
     * @param accountService Service allowing to retrieve subscription auth tokens and build GAIA header keys.
     * @param fixeSubscription Fixe subscription for which we would like the auth headers for the corresponding GAIA account.
     * @param mobileSubscription Mobile subscription for which we would like the auth headers for the corresponding GAIA account.
     * @param ottSubscription Ott subscription for which we would like the auth headers for the corresponding GAIA account.
     *
     * @return Map containing auth headers saying {key/value}
     */
    public static Map<String, String> buildAuthHeaders(AccountService2 accountService,
                                                       Subscription fixeSubscription,
                                                       Subscription mobileSubscription,
                                                       Subscription ottSubscription)
            throws AccountService2.AccountException {
        // A fresh map per call. It stays empty when neither a fixe nor a mobile subscription is
        // given.
        final Map<String, String> authHeaders = new HashMap<>();

        final AuthToken fixeToken;
        if (fixeSubscription != null) {
            fixeToken = accountService.fetchAccountInfo(fixeSubscription);
        } else {
            // Absence is tested with == against this constant below, so only this exact instance
            // counts as no token.
            fixeToken = AuthToken.EMPTY;
        }

        final AuthToken mobileToken;
        if (mobileSubscription != null) {
            mobileToken = accountService.fetchAccountInfo(mobileSubscription);
        } else {
            mobileToken = AuthToken.EMPTY;
        }

        // An OTT subscription always fails, even alongside fixe or mobile tokens, and only after
        // both token lookups have already run.
        if (ottSubscription != null) {
            throw new AccountService2.AccountException(ServiceException.notImplementedException, "GAIA does not yet support OTT authentication");
        }

        // At most one token may be set. This branch covers one or none, and the else branch covers
        // both.
        if (fixeToken == AuthToken.EMPTY || mobileToken == AuthToken.EMPTY) {
            if (fixeToken != AuthToken.EMPTY) {
                // Fixe token is used for GAIA auth.

                switch (fixeToken.getType()) {
                    case PROFILE_TOKEN:
                        authHeaders.put("tokenType", "profileToken");
                        break;

                    // Every token type other than PROFILE_TOKEN is sent as a CAS token.
                    default:
                        authHeaders.put("tokenType", "casToken");
                        break;
                }

                // Fixe credentials use the tokenType/token keys and mobile ones the
                // mobile-prefixed keys, so the map never holds both pairs.
                authHeaders.put("token", fixeToken.getToken());
            } else if (mobileToken != AuthToken.EMPTY) {

                // Mobile token is used for GAIA auth.
                authHeaders.put("mobileTokenType", "casToken");
                // Mobile tokens are always labelled casToken, whatever their type.
                authHeaders.put("mobileToken", mobileToken.getToken());
            }

        } else {
            // fixeSubscription cannot be null here, because a fixe token other than EMPTY only
            // comes from it. Both messages throw; only the wording depends on the source.
            if (fixeSubscription.getSource() == ServiceInfo2.Source.NC) {
                throw new AccountService2.AccountException(ServiceException.notImplementedException, "GAIA does not yet support NC+MOBILE authentication");
            } else {
                throw new AccountService2.AccountException(ServiceException.notImplementedException, "GAIA does not yet support FIX+MOBILE authentication");
            }
        }

        // Example: a fixe profile token "abc" alone gives {tokenType=profileToken, token=abc}.
        return authHeaders;
    }
}
