/*
 * Unchecked marker exception with no message or cause; its type alone signals the condition.
 */
package com.privavik.pulse.installer.exception;

public class SelfNotPermittedForWrapperException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
