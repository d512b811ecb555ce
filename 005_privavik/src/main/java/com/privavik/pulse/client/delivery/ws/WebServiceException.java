package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;

/**
 * A web-service call to the Delivery Server could not be made or failed.
 */
public class WebServiceException extends DeliveryException {

    private static final long serialVersionUID = 1L;

    public WebServiceException(String message) {
        super(message);
    }

    public WebServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
