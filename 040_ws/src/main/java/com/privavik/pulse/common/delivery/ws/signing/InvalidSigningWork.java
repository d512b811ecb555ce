package com.privavik.pulse.common.delivery.ws.signing;

/**
 * A queued signing work lacks what an agent needs to run it.
 */
public class InvalidSigningWork extends Exception {

	private static final long serialVersionUID = 6411637920355402138L;

	public InvalidSigningWork(String message) {
		super(message);
	}
}
