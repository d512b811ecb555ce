/*
 * Exposes the installer sequence's progress, the current step index and the list of step names, by
 * forwarding to the sequence machine obtained from the provider during init.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IStepsContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.machine.ISequenceMachine;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StepsContextImpl extends TypedContext implements IStepsContext {

    /**
     * Kept in a field rather than in the context data. It is null until init runs, so currentStep
     * and getStepNames must not be called before then.
     */
    private ISequenceMachine machine;

    public int currentStep() {
        return machine.getCurrentStep();
    }

    public String[] getStepNames() {
        return machine.getStepNames();
    }

    @Override
    public void init(IScopedContextProvider provider, IInstallerContextData data)
            throws TypedContextInitException {
        super.init(provider, data);
        machine = provider.getSequenceMachine();
    }

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

}
