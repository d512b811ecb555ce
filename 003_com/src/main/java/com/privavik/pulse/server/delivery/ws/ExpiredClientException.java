package com.privavik.pulse.server.delivery.ws;

/**
 * Used by services to indicate to the service delegate that the provided
 * client implementation is expired.
 * 
 */
public class ExpiredClientException extends Exception {
    
    private static final long serialVersionUID = -799433063472551692L;

    public ExpiredClientException(String message) {
        this(message, null);
    }

    public ExpiredClientException(Throwable t) {
        this(null, t);
    }

    /**
     * The message always starts with "EXPIRED_CLIENT". For example, "too old" becomes
     * "EXPIRED_CLIENT too old", and null or "" leaves just the tag.
     */
    public ExpiredClientException(String message, Throwable cause) {
        super((message == null || message.length() == 0) ? "EXPIRED_CLIENT"
                : "EXPIRED_CLIENT " + message, cause);
    }

}
