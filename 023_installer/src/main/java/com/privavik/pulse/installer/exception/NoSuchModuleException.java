/*
 * Checked exception naming a missing module; no message reaches super, so the text is rebuilt from
 * the stored name whenever getMessage runs.
 */
package com.privavik.pulse.installer.exception;

public class NoSuchModuleException extends Exception {
    private static final long serialVersionUID = -3286825723135160487L;
    
    private final String module;

    public NoSuchModuleException(String module) {
        this.module = module;
    }
    
    @Override
    public String getMessage() {
        return "The module "+module+" does not exist";
    }

}
