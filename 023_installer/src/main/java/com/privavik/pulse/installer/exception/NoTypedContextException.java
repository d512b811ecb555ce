/*
 * Unchecked exception with a message and an optional cause; the two-argument constructor accepts
 * only an Exception, not any Throwable.
 */
package com.privavik.pulse.installer.exception;

public class NoTypedContextException extends RuntimeException {
    private static final long serialVersionUID = 4221243361590298047L;
    
    public NoTypedContextException(String message) {
        super(message);
    }
    public NoTypedContextException(String message, Exception cause) {
        super(message, cause);
    }
}
