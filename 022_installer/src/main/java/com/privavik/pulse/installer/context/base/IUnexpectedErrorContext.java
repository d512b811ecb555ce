package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Context to communicate details about the last error that occurred.
 */
@ContextMeta(alwaysAvailable=true)
public interface IUnexpectedErrorContext extends ITypedContext {

    /**
     * Communicates details about the last error.
     */
    void addError(IStatus status);
    
    /**
     * Returns unexpected errors.
     * @return list of unexpected errors
     */
    List<IStatus> getErrors();
            
    /**
     * Sets a simple description of the error. 
     * @param description simple description of the error.
     */
    void setSimpleErrorDescription(String description);

    /**
     * Returns the short text given to setSimpleErrorDescription, for display alongside the
     * detailed statuses from getErrors.
     */
    String getSimpleErrorDescription();
    
    /**
     * Returns a user-readable description of the point where the error occurred.
     */
    String getFailurePoint();
        
    /**
     * Sets a user readable description of the point where the error occurred.
     * @param failurePoint description of the failure point, or null if not known.
     */
    void setFailurePoint(String failurePoint);

}
