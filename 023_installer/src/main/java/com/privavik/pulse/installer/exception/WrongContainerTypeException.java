/*
 * Unchecked exception holding just a message, so throwers need not declare it.
 */
package com.privavik.pulse.installer.exception;

public class WrongContainerTypeException extends RuntimeException {
    private static final long serialVersionUID = 4221243361590298047L;
    
    public WrongContainerTypeException(String message) {
        super(message);
    }

}
