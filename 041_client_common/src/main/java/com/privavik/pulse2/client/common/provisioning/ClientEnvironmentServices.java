package com.privavik.pulse2.client.common.provisioning;

/**
 * What the client knows of the machine it runs on.
 */
public class ClientEnvironmentServices {

	private ClientEnvironmentServices() {
	}

	/**
	 * The name of the user logged into this machine who runs the client.
	 */
	public static String getLoggedInUser() {
		return System.getProperty("user.name");
	}
}
