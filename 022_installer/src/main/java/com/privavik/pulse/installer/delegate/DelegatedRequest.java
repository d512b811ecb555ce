package com.privavik.pulse.installer.delegate;

import java.io.Serializable;

/**
 * Abstract entity related to a communication protocol with the parent runtime.
 * Each request is able to give its type. Specific requests are specialized
 * instances of this entity.
 */
public abstract class DelegatedRequest implements Serializable {

	private static final long serialVersionUID = -7834856877293730449L;

	/**
	 * Types of known requests
	 */
	public enum RequestType {
		GET_DATA, SET_DATA, PROGRESS_UPDATE, RESULT_FAILED_INVOCATION, RESULT_SEQUENCE_RESULT, LOG_RECORD_REQUEST
	};

	/**
	 * 
	 * @return RequestType that represents this communication unit
	 */
	abstract public RequestType getType();

}
