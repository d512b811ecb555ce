/*
 * Exposes the step names as an array and the current step as an int; the annotation marks the
 * context as always available.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;

@ContextMeta(alwaysAvailable=true)
public interface IStepsContext extends ITypedContext {
    
    String[] getStepNames();
    
    int currentStep();
}
