package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.userdata.ProfileUserData;

public interface AccountResolver {

	/**
	 * Resolves from service type and subtype strings instead of from an auth token.
	 */
	ProfileUserData resolveProfile(String serviceType, String serviceSubType) throws ServiceException;
	
	/**
	 * Resolve account profile and app settings
	 * @param token Account auth token
	 * @return Profile user data
	 * @throws ServiceException Resolution error.
	 */
	ProfileUserData resolveProfile(AuthToken token) throws ServiceException;
	
}
