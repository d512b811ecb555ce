package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A requirement lacks what it must name to be added to a blueprint.
 */
public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRequirementException(String message) {
		super(message);
	}
}
