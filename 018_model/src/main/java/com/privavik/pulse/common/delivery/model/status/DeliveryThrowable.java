/*
 * Throwable rebuilt from a transmitted exception; it keeps the remote exception's class name as a
 * string and prints that name in place of its own class.
 */
package com.privavik.pulse.common.delivery.model.status;

/**
 * Transmittable throwable object.
 */
public class DeliveryThrowable extends Throwable {

	private String originalExceptionClass;

	protected DeliveryThrowable(String originalExceptionClass, String message,
			Throwable cause) {
		super(message, cause);
		this.originalExceptionClass = originalExceptionClass;

	}

	public void setOriginalExceptionClass(String originalExceptionClass) {
		this.originalExceptionClass = originalExceptionClass;
	}

	public String getOriginalExceptionClass() {
		return originalExceptionClass;
	}

	/**
	 * Gives "className: message", or just the class name when there is no message; with a message,
	 * a null class name prints as "null".
	 */
	public String toString() {
		String className = getOriginalExceptionClass();
		String message = getLocalizedMessage();

		if (message != null)
			return new StringBuilder(String.valueOf(className)).append(": ")
					.append(message).toString();
		else {
			return className;
		}
	}
}
