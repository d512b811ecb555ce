package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A requirement is added to or removed from a scope of a blueprint that may not change.
 */
public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnmodifiableScopeException(String message) {
		super(message);
	}
}
