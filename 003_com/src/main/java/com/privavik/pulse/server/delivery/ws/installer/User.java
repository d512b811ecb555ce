/*
 * Fixed placeholder identity with constant name and id, holding one RSA key pair created when
 * DUMMY is initialised.
 */
package com.privavik.pulse.server.delivery.ws.installer;

public class User {
	static final User DUMMY = new User();

	private UserPrivateData privateData;

	private User() {
		privateData = new UserPrivateData();
	}

	public UserPrivateData getPrivateData() {
		return privateData;
	}

	public String getDisplayName() {
		return "Dummy user";
	}

	public String getId() {
		return "dummy";
	}

}
