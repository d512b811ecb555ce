/*
 * Checked exception carrying a message and cause; only its type separates it from
 * RecoverableWebFlowException.
 */
package com.privavik.pulse.tools.delivery.webinstall;

public class UnrecoverableWebFlowException extends Exception {
	private static final long serialVersionUID = 7876435649469789992L;

	public UnrecoverableWebFlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
