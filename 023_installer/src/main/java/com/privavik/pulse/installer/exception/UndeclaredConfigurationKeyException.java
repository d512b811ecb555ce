/*
 * Unchecked exception carrying only a message; throwers need not declare it in their signatures.
 */
package com.privavik.pulse.installer.exception;

public class UndeclaredConfigurationKeyException extends RuntimeException {
    private static final long serialVersionUID = -246205931826575002L;

    public UndeclaredConfigurationKeyException(String message) {
        super(message);
    }
}
