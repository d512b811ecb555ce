package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A requirement claims what another requirement of the same scope already claims.
 */
public class ConflictingRequirementsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConflictingRequirementsException(String message) {
		super(message);
	}
}
