/*
 * Wraps a SequenceResult so the outcome of the delegated invocation can travel back as a
 * RESULT_SEQUENCE_RESULT request.
 */
package com.privavik.pulse.installer.delegate;

import com.privavik.pulse.installer.module.SequenceResult;

import java.io.Serializable;

/**
 * Represents the result of the delegated processor invocation.
 */
public class SequenceResultRequest extends DelegatedRequest implements Serializable {

	private static final long serialVersionUID = 7892959948076608660L;

	/**
	 * Stays null after the no-arg constructor until setResult is called, so readers should expect
	 * null.
	 */
	private SequenceResult result;

	/**
	 * Default constructor for deserialization
	 */
	public SequenceResultRequest() {
	}

	public SequenceResultRequest(SequenceResult result) {
		this.result = result;
	}

	public SequenceResult getResult() {
		return result;
	}

	public void setResult(SequenceResult result) {
		this.result = result;
	}

	public RequestType getType() {
		return RequestType.RESULT_SEQUENCE_RESULT;
	}

}
