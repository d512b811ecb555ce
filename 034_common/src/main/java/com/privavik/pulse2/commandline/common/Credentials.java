package com.privavik.pulse2.commandline.common;

/**
 * The user and password a server definition gives for one location
 * (credentials.&lt;location&gt;.user/.password).
 */
public class Credentials {

	private final String location;
	private final String user;
	private final String password;

	public Credentials(String location, String user, String password) {
		this.location = location;
		this.user = user;
		this.password = password;
	}
}
