/*
 * Its four constructors forward message and cause unchanged to Exception, and
 * DeliverySerializationException extends it, so catching this type also catches that one.
 */
package com.privavik.pulse.common.delivery.model.exception;

/**
 * Generic checked exception for Delivery errors
 */
public class DeliveryException extends Exception {

    private static final long serialVersionUID = 5115459527990332748L;

    public DeliveryException() {
        super();
    }

    public DeliveryException(String message) {
        super(message);
    }

    public DeliveryException(Throwable cause) {
        super(cause);
    }

    public DeliveryException(String message, Throwable cause) {
        super(message, cause);
    }

}
