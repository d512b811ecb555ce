/*
 * Checked exception for signing failures that keeps both the message and the underlying cause.
 */
package com.privavik.pulse.delivery.signer.common;

public class SignerException extends Exception
{
	private static final long serialVersionUID = -2114266946801009120L;

	public SignerException(String message, Throwable e)
	{
		super(message, e);
	}
}
