package com.privavik.pulse.common.system.internal;

/**
 * Checked exception of the system id code; wraps the failure that caused it.
 */
public class PrivavikCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrivavikCoreException(Throwable cause) {
		super(cause);
	}
}
