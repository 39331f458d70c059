/*
 * Declares one lookup that maps a login string to a UserProfile, failing with AuthException.
 */
package com.welvelia.android.accounts;

import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.profile.UserProfile;

public interface  AccountLookup {

    UserProfile lookupAccount(String login) throws AuthException;

}
