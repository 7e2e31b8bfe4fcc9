/*
 * Holds a user id and password together with the realm they belong to, in final fields with
 * getters only; ClientAuthenticationCallbacks.getSecurityTriad returns this type.
 */
package com.oblezo.sip.stack.message.auth;

/**
 * Credentials for one realm: user id, password, realm.
 */
public class SecurityTriad {
	private final String userId;
	private final String password;
	private final String realm;

	public SecurityTriad(String userId, String password, String realm) {
		this.userId = userId;
		this.password = password;
		this.realm = realm;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getRealm() {
		return realm;
	}
}
