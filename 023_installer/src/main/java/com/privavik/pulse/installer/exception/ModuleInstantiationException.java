/*
 * Checked exception that stores only a module name and builds its message from it on request.
 */
package com.privavik.pulse.installer.exception;

public class ModuleInstantiationException extends Exception {
    private static final long serialVersionUID = -4990373589648675483L;
    
    private final String module;

    public ModuleInstantiationException(String module) {
        this.module = module;
    }
    
    @Override
    public String getMessage() {
        // No message is passed to super, so the text is composed here; a null module prints as
        // "null".
        return "Could not instantiate the module "+module;
    }

}
