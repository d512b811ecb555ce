package com.privavik.pulse2.client.common.launcher;

/**
 * The server could not be reached (its requests failed on the connection, not with an answer).
 */
public class DisconnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DisconnectedException() {
		super("Not connected to the Pulse server");
	}

	public DisconnectedException(Throwable cause) {
		super("Not connected to the Pulse server: " + cause.getMessage(), cause);
	}
}
