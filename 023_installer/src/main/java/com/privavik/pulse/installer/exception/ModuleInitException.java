/*
 * Checked exception offering the four standard Exception constructor shapes, so a failure can be
 * reported with a message, a wrapped cause, both or neither; callers must catch or declare it.
 */
package com.privavik.pulse.installer.exception;

public class ModuleInitException extends Exception {

    private static final long serialVersionUID = 6869386157400403048L;

    public ModuleInitException() {
        super();
    }

    public ModuleInitException(String message) {
        super(message);
    }

    public ModuleInitException(Throwable cause) {
        super(cause);
    }

    public ModuleInitException(String message, Throwable cause) {
        super(message, cause);
    }

}
