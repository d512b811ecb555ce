package com.privavik.pulse.client.metavc;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;

/**
 * The meta area's data could not be read, fetched from the server or unpacked.
 */
public class DeliveryDataException extends DeliveryException {

	private static final long serialVersionUID = 1L;

	public DeliveryDataException(String message) {
		super(message);
	}

	public DeliveryDataException(Throwable cause) {
		super(cause);
	}

	public DeliveryDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
