/*
 * Checked exception that a service's invoke can throw to make the delegate answer with HTTP 401
 * and log the message at INFO, rather than fail with a ServletException.
 */
package com.privavik.pulse.server.delivery.ws;

public class InvalidCredentialsException extends Exception {
    private static final long serialVersionUID = 523452L;

    public InvalidCredentialsException(String message) {
        super(message);
    }
    
    public InvalidCredentialsException(Throwable t) {
        super(t);
    }
        
    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
