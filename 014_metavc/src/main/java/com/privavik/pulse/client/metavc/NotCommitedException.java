package com.privavik.pulse.client.metavc;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;

/**
 * The object exists only locally: the server has no version of it yet.
 */
public class NotCommitedException extends DeliveryException {

	private static final long serialVersionUID = 1L;

	public NotCommitedException(String message) {
		super(message);
	}
}
