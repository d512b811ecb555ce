package com.privavik.intellij.runtime;

import java.io.IOException;

/**
 * Thrown in case the profile lock fails.
 */
public class LockFailedException extends IOException {
	private static final long serialVersionUID = -5329411614806236726L;

	public LockFailedException(String message, Throwable cause) {
		super(message);
		// The cause is attached separately, so getCause returns it.
		initCause(cause);
	}
}
