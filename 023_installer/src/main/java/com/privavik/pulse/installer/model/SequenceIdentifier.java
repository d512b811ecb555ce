/*
 * An immutable ISequenceIdentifier holding one sequence id, set once in the constructor.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Names the sequence to jump to by its id.
 */
public class SequenceIdentifier implements ISequenceIdentifier, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private final String sequence;

	public SequenceIdentifier(String sequence) {
		this.sequence = sequence;
	}

	public String getSequence() {
		return sequence;
	}

	@Override
	public String toString() {
		// For logs: id "main" prints as [sequence: main].
		return "[sequence: " + sequence + "]";
	}
}
