/*
 * Resolves a user's profile either from an identification and password or from a profile token.
 * Both paths check their input first and throw AuthException with badMethodParameters when the
 * check fails. Otherwise they call the NcAuthManager and convert its response through
 * NcAuthManager.toBoxModel.
 */
package com.welvelia.android.auth.provider;

import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.auth.nc.NcAuthManager;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.service.AccountResolver;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;

public class LoginProvider implements AccountResolver {

	// Logging
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(LoginProvider.class);
	private final NcAuthManager authService;
	private final RemoteControl sessionStore;

	public LoginProvider(final AppContext context, final RemoteControl sessionStore, final AppEventListenerRegistry eventListenerRegistry) {

		// The manager comes from NcAuthManager.getInstance, with the context, session store and
		// listener registry passed in.
		this.authService = NcAuthManager.getInstance(context, sessionStore, eventListenerRegistry);
		this.sessionStore = sessionStore;
	}

	@Override
	public ProfileUserData resolveProfile(final String identification, final String password) throws ServiceException {

		// Both values must be non-empty, so an empty password is rejected before authenticate is
		// called.
		boolean validParam = StringUtils.isNotEmpty(identification) && StringUtils.isNotEmpty(password);
		if ( ! validParam ) {
			throw new AuthException(ServiceException.badMethodParameters, "login(...) - failed due to invalid authentication parameters");
		} else {
			return NcAuthManager.toBoxModel(authService.authenticate(identification, password));
		}
	}

	@Override
	public ProfileUserData resolveProfile(final AuthToken credentials) throws ServiceException {

		// Accepts only a non-null token of type PROFILE_TOKEN with non-empty text; a token of any
		// other type is rejected even when its string is set.
		boolean validParam = credentials != null && credentials.getType() == AuthToken.TokenType.PROFILE_TOKEN && StringUtils.isNotEmpty(credentials.getToken());
		if ( ! validParam ) {
			throw new AuthException(ServiceException.badMethodParameters, "login(...) - failed due to invalid authentication parameters");
		} else {
			return NcAuthManager.toBoxModel(authService.authenticateProfile(credentials.getToken()));
		}
	}
}
