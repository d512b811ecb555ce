package com.privavik.pulse.common.delivery.ws.signing;

/**
 * The server runtime has no signing set up for what the polling agent can sign.
 */
public class Misconfigured extends Exception {

	private static final long serialVersionUID = -2286398553290211741L;

	public Misconfigured(String message) {
		super(message);
	}
}
