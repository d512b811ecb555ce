package com.privavik.pulse.common.delivery.ws.exceptions;

/**
 * Cause of a refused sign-in: the user is unknown or the password does not match.
 */
public class UnauthorizedAdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnauthorizedAdminException() {
		super("User is not authorized on this system");
	}
}
