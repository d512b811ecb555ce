package com.privavik.pulse.installer.delegate;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Ends a delegated invocation with the failure that stopped it; the parent rethrows it. A failure
 * that cannot be serialized travels as an UnserializableException carrying its text.
 */
public class FailedInvocationResult extends DelegatedRequest implements Serializable {

	private static final long serialVersionUID = 4412163203462374601L;

	private Throwable throwable;

	/**
	 * Empty constructor for deserialization
	 */
	public FailedInvocationResult() {
	}

	public FailedInvocationResult(Throwable throwable) {
		try {
			new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(throwable);
			this.throwable = throwable;
		} catch (Exception e) {
			this.throwable = new UnserializableException(String.valueOf(throwable));
		}
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public RequestType getType() {
		return RequestType.RESULT_FAILED_INVOCATION;
	}

}
