/*
 * Checked exception that carries only a message and adds no state of its own.
 */
package com.privavik.pulse.server.delivery.ws.signing;

public class AgentNotRegistered extends Exception {

	private static final long serialVersionUID = 5560437428359270840L;

	public AgentNotRegistered(String message) {
		super(message);
	}
}
