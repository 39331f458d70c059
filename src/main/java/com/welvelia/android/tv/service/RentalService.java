/*
 * Declares a refresh and offer lookups by kind; refresh and requireOffer may throw
 * AccountService2.AccountException, while findOffer declares no checked exception.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;

public interface RentalService {

    void refresh() throws AccountService2.AccountException;

    boolean isActivated();

    Subscription findOffer(ServiceInfo2.Kind offerType);

    Subscription requireOffer(ServiceInfo2.Kind offerType) throws AccountService2.AccountException;
}
