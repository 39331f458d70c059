package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.user.UserProfile;

/**
 * Turns an offer kind plus an auth token into a user profile; failures surface as
 * ServiceException.
 */
public interface OfferResolver {

    /**
     * Resolve the user profile for an offer type and a token
     *
     * @return the fetched user profile
     */
    UserProfile resolveOffer(ServiceInfo2.Kind offerType, AuthToken token) throws ServiceException;

}
