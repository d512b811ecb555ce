/*
 * Unchecked exception carrying only a message; it can be thrown without any throws clause.
 */
package com.privavik.pulse.installer.exception;

public class UndeclaredTypedContextException extends RuntimeException {
    private static final long serialVersionUID = -246205931826575002L;

    public UndeclaredTypedContextException(String message) {
        super(message);
    }
}
