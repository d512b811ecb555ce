/*
 * Checked exception carrying a message and cause; only its type separates it from
 * UnrecoverableWebFlowException.
 */
package com.privavik.pulse.tools.delivery.webinstall;

public class RecoverableWebFlowException extends Exception {
	private static final long serialVersionUID = -4024454685433355205L;

	public RecoverableWebFlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
