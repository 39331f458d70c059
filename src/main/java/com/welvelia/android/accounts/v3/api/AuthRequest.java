package com.welvelia.android.accounts.v3.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an authentication request.<br />
 *
 * Attributes are specified as a list of {@link ParamMap} objects.
 *
 */
public class AuthRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AuthRequest.class);

	/**
	 * the OTT checker
	 */
	public static class OttChecker {
		/**
		 * Checks if an authentication request contains an attribute of type OTT.
		 */
		public static boolean isOtt (AuthRequest authRequest) {
			// A null request has no attributes and counts as not OTT.
			if(authRequest == null) {
				return false;
			}
			for(ParamMap paramMap : authRequest.getAttributes()) {
				// "TYPE" is the key written by Builder.addAttribute. The value comparison ignores
				// case, so "ott" also matches, and maps without a TYPE entry are skipped.
				String type = paramMap.get("TYPE");
				if(type!=null && type.equalsIgnoreCase("OTT")) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Key-value pairs which may be added to the request.
	 */
	protected Map<String, String> params = new HashMap<String, String>();

	/**
	 * the login
	 */
	private String login;

	/**
	 * the account (URI) type
	 */
	private String accountType;

	/**
	 * the scopes
	 */
	private List<String> scopes;

	/**
	 * the list of attributes
	 */
	private List<ParamMap> attributes = new ArrayList<ParamMap>();

	/**
	 * Specification builder for authentication requests.
	 */
	public static class Builder {

		/**
		 * the inner authentication request
		 */
		private AuthRequest request;

		/**
		 * constructor initializes the request object.
		 */
		protected Builder() {
			// Protected, so callers obtain a builder through AuthRequest.builder().
			this.request = new AuthRequest();
		}

		/**
		 * Builds the authentication request.
		 */
		public AuthRequest build() {
			// Returns the request the builder holds, not a copy. Setter calls made after build()
			// change the request already returned.
			return request;
		}

		/**
		 * Adds the account type to the expected authentication request.
		 *
		 * @param accountType the account type (URI)
		 *
		 * @return the builder
		 */
		public Builder setAccountType(String accountType) {
			this.request.accountType = accountType;
			return this;
		}

		/**
		 * Adds the login to the authentication request.
		 *
		 * @param login a specific (user) login hint if any
		 *
		 * @return the builder
		 */
		public Builder setLogin(String login) {
			this.request.login = login;
			return this;
		}

		/**
		 * Attaches one or many scopes to the authentication request.
		 *
		 * @param scopes a list of scopes
		 *
		 * @return the builder
		 */
		public Builder setScopes(List<String> scopes) {
			// The list is stored as given. scopes stays null if this is never called.
			this.request.scopes = scopes;
			return this;
		}

		/**
		 * Adds an attribute to the authentication request.
		 *
		 * @param attributeName the value stored under <code>"TYPE"</code>
		 * @param attributeValue a key-value map that receives <code>"TYPE"</code> with the given name
		 *
		 * @return the builder
		 */
		public Builder addAttribute(String attributeName, ParamMap attributeValue) {
			// The caller's map is changed in place: an existing "TYPE" entry is overwritten, and
			// the same map object is stored. A null map throws NullPointerException.
			attributeValue.put("TYPE", attributeName);
			this.request.attributes.add(attributeValue);

			return this;
		}

	}

	@Override
	public String toString () {
		return "";
	}

	public List<ParamMap> getAttributes() {
		// Returns the live list, which is never null because it is initialised at declaration.
		return this.attributes;
	}

	/**
	 * Builds an authentication request builder.
	 *
	 * @return an authentication request builder
	 */
	public static Builder builder () {
		return new Builder();
	}
}
