package com.welvelia.android.accounts.model.response;

/**
 * Object representing username and domain data
 * <p/>
 */
public class UsernameDomain extends ResponseData {

    public String username;
    public String domain;

    @Override
    public String toString() {
        return domain + "/" + username;
    }

}
