/*
 * Carries a key and a value to store in shared data, sent back as a SET_DATA request.
 */
package com.privavik.pulse.installer.delegate;

import java.io.Serializable;

/**
 * Updates shared data from delegated execution.
 */
public class SetDataRequest extends DelegatedRequest implements Serializable {

	private static final long serialVersionUID = -5498266612673837550L;

	private String dataKey;
	
	/**
	 * Declared as Object, so writing the request fails at run time if the value's class is not
	 * serializable.
	 */
	private Object data; // null for remove
	
	/**
	 * Empty constructor for deserialization
	 */
	public SetDataRequest() {
	}
	
	/**
	 * Neither argument is checked; both are stored as given.
	 */
	public SetDataRequest(String dataKey, Object data) {
		this.dataKey = dataKey;
		this.data = data;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public RequestType getType() {
		return RequestType.SET_DATA;
	}

}
