/*
 * Status and contact fields filled in through public fields, with predicates that test whether the
 * account is active and which contact values are present.
 */
package com.welvelia.android.accounts.model.response;

import com.welvelia.android.accounts.model.status.AccountStatus;

/**
 * Object representing the basic information returned from a login check
 *
 */
public class AccountStatusInfo extends ResponseData {

    public AccountStatus status;
    public String emailAddress;
    public String msisdnNumber;

    public boolean isActive() {
        // A null status counts as not active.
        return AccountStatus.ACTIF == status;
    }

    public boolean hasEmailAddress() {
        // Only null and "" count as missing; a whitespace-only address counts as present.
        return emailAddress != null && !emailAddress.equals("");
    }

    public boolean hasMsisdnNumber() {
        return msisdnNumber != null && !msisdnNumber.equals("");
    }

    @Override
    public String toString() {
        return status + "-" + emailAddress + "/" + msisdnNumber;
    }

}
