package com.privavik.pulse.common.delivery.ws;

import org.eclipse.core.runtime.IStatus;

/**
 * What every web-service response answers: its status.
 */
public interface IDeliveryWebServiceResponse {

	IStatus getStatus();

	boolean isSuccess();
}
