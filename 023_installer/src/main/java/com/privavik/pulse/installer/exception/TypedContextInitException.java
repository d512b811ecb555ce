/*
 * Checked exception mirroring the standard Exception constructors, so an initialization failure
 * can carry a message, an underlying cause, both or neither, and callers must catch or declare it.
 */
package com.privavik.pulse.installer.exception;

public class TypedContextInitException extends Exception {

    private static final long serialVersionUID = 6869386157400403048L;

    public TypedContextInitException() {
        super();
    }

    public TypedContextInitException(String message) {
        super(message);
    }

    public TypedContextInitException(Throwable cause) {
        super(cause);
    }

    public TypedContextInitException(String message, Throwable cause) {
        super(message, cause);
    }

}
