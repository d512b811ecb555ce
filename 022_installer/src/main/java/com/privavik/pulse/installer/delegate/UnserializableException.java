package com.privavik.pulse.installer.delegate;

/**
 * Wrapper exception in situations when we are in particular trouble being able
 * to parse the original exception.
 */
public class UnserializableException extends Exception {

	private static final long serialVersionUID = -6795876519022430685L;

	public UnserializableException() {
	}

	public UnserializableException(String msg) {
		super(msg);
	}

}
