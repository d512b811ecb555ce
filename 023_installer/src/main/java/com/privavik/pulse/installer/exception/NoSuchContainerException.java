/*
 * Checked exception naming a missing container; the name is held in a field called module and
 * spliced into the text each time getMessage runs.
 */
package com.privavik.pulse.installer.exception;

public class NoSuchContainerException extends Exception {
    private static final long serialVersionUID = -3286825723135160487L;
    
    private final String module;

    public NoSuchContainerException(String module) {
        this.module = module;
    }
    
    @Override
    public String getMessage() {
        return "The container "+module+" does not exist";
    }

}
