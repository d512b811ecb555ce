/*
 * Because it extends DeliveryException, callers that catch DeliveryException handle it too. The
 * constructors forward message and cause, and the no-argument one leaves both null through the
 * implicit super call.
 */
package com.privavik.pulse.common.delivery.model.exception;

/**
 * Generic checked exception for Delivery serialization errors
 */

public class DeliverySerializationException extends DeliveryException {

    private static final long serialVersionUID = 5068576558993832042L;

    public DeliverySerializationException() {
    }

    public DeliverySerializationException(String message) {
        super(message);
    }

    public DeliverySerializationException(Throwable cause) {
        super(cause);
    }

    public DeliverySerializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
