/*
 * IOException thrown when a profile lock can't be obtained, keeping the underlying error as its
 * cause.
 */
package com.privavik.pulse.compatibility;

import java.io.IOException;

public class LockFailedException extends IOException {
	private static final long serialVersionUID = -5329411614806236726L;
	
	public LockFailedException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
