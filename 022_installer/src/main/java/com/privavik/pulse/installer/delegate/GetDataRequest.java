package com.privavik.pulse.installer.delegate;

import java.io.Serializable;

/**
 * Asks the parent runtime for one value of the shared context data; the parent answers with the
 * value itself (null when it has none).
 */
public class GetDataRequest extends DelegatedRequest implements Serializable {

	private static final long serialVersionUID = 2620337946263152817L;

	private String dataKey;

	/**
	 * Empty constructor for deserialization
	 */
	public GetDataRequest() {
	}

	public GetDataRequest(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getDataKey() {
		return dataKey;
	}

	public RequestType getType() {
		return RequestType.GET_DATA;
	}

}
