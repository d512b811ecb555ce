/*
 * Unchecked exception that carries only a caller-supplied message, so throwers need not declare
 * it.
 */
package com.privavik.pulse.installer.exception;

public class InvalidTypedContextException extends RuntimeException {
    private static final long serialVersionUID = 4221243361590298047L;

    public InvalidTypedContextException(String message) {
        super(message);
    }
}
