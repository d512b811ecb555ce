package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.model.ISequenceIdentifier;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Represents a controlled navigation event in the context of a given module,
 * optionally including extra data that the engine does not need to know about. 
 *
 */
public class SequenceResult implements Serializable {
	/**
	 * Fixed so that serialized results stay readable. Serialization fails unless extraData and the
	 * identifier are Serializable.
	 */
	private static final long serialVersionUID = -3882590791310351846L;
	
	// general navigation results
	private final SequenceResultType type;
	
	// identifier used to locate the target when navigating JUMP results
	private final ISequenceIdentifier sequence;

	// extra data information, if any. Optional
	private final Object extraData;
	
	/**
	 * Return a result that triggers moving to the next module
	 * @return
	 */
	public static SequenceResult createNext() {
		// Extra data is null, and getExtraData reports that as no data.
		return createNext(null);
	}
	
	/**
	 * Return a result that triggers moving to the next module
	 * @return
	 */
	public static SequenceResult createNext(Object extraData) {
		return new SequenceResult(SequenceResultType.NEXT, null, extraData);
	}

	/**
	 * Return a result that breaks the execution, freeing up the current thread.
	 * @return
	 */
	public static SequenceResult createBreak() {
		return createBreak(null);
	}

	/**
	 * Return a result that breaks the execution, freeing up the current thread.
	 * @return
	 */
	public static SequenceResult createBreak(Object extraData) {
		return new SequenceResult(SequenceResultType.BREAK, null, extraData);
	}

	/**
	 * Return a result that jumps to the previous module
	 * @return
	 */
	public static SequenceResult createBack() {
		return createBack(null);
	}
	
	/**
	 * Return a result that jumps to the previous module
	 * @return
	 */
	public static SequenceResult createBack(Object extraData) {
		return new SequenceResult(SequenceResultType.BACK, null, extraData);
	}

	/**
	 * Return a result that triggers a jump to a given sequence identifier
	 * @return
	 */	
	public static SequenceResult createJump(ISequenceIdentifier sequenceIdentifier) {
		// A jump made this way carries no extra data.
		return new SequenceResult(SequenceResultType.JUMP, sequenceIdentifier, null);
	}
	
	/**
	 * Return a result that triggers a jump to a given sequence identifier,
	 * carrying extra data
	 * @return
	 */	
	public static SequenceResult createJump(ISequenceIdentifier sequenceIdentifier, Object extraData) {
		return new SequenceResult(SequenceResultType.JUMP, sequenceIdentifier, extraData);
	}
	
	/**
	 * Only the factories call this. Only JUMP results carry a sequence identifier; every other
	 * type always has null here.
	 */
	private SequenceResult(SequenceResultType type, ISequenceIdentifier sequenceIdentifier, Object extraData) {
		this.type = type;
		this.sequence = sequenceIdentifier;
		this.extraData = extraData;
	}
	
	/**
	 * Result type
	 * @return
	 */
	public SequenceResultType getType() {
		return type;
	}
	
	/**
	 * Get identifier of the target sequence
	 * 
	 * @return
	 */
	public ISequenceIdentifier getSequenceIdentifier() {
		return sequence; 
	}
	
	/**
	 * @return extra result data or null if no extra data is needed between modules
	 */
	public Object getExtraData() {
		return extraData;
	}
	
	@Override
	public String toString() {
		// MessageFormat prints null fields as "null" and formats Number extra data by locale, for
		// example 1234 as "1,234".
		return MessageFormat.format(
				"{0} [Type: {1}, Target: {2}, Extra data: {3}]",
				getClass().getSimpleName(), type, sequence, extraData);
	}
	
	/**
	 * The kind of navigation a module asks for. Only JUMP uses the sequence identifier.
	 */
	public static enum SequenceResultType {
		/**
		 * Tells the {@link SequenceMachine} to move to the next module in the line
		 */
		NEXT,
		
		/**
		 * Tells the {@link SequenceMachine} to go back to the previous module in the line
		 */
		BACK,

		/**
		 * Tells the {@link SequenceMachine} to jump to a given sequence
		 */
		JUMP,
		
		/**
		 * Tells the {@link SequenceMachine} to pause the execution of this sequence
		 * and yield control
		 */
		BREAK;
	}
}
