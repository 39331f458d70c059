/*
 * Pairs a LoginModel with a token, both set once in the constructor without null checks.
 */
package com.welvelia.android.accounts.model;

public class LoginInfo {

	private LoginModel model;
	private String token;

	public LoginInfo(LoginModel model, String token) {
		this.model = model;
		this.token = token;
	}

	public LoginModel getModel() {
		return model;
	}

	public String getToken() {
		return token;
	}
}
