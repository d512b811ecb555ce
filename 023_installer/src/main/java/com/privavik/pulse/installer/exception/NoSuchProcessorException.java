/*
 * Checked exception naming a missing processor; the name is kept in a field called module and
 * built into the message on each getMessage call.
 */
package com.privavik.pulse.installer.exception;

public class NoSuchProcessorException extends Exception {
    private static final long serialVersionUID = -3286825723135160487L;
    
    private final String module;

    public NoSuchProcessorException(String module) {
        this.module = module;
    }
    
    @Override
    public String getMessage() {
        return "The processor "+module+" does not exist";
    }

}
