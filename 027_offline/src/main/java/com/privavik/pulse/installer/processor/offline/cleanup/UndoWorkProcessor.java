/*
 * Runs the install undo as a sequence step and turns a non-OK undo status into a thrown failure.
 * The failure leaves runWithErrorHandling for the ProcessorWithFatalErrorHandling base class to
 * handle. describeError then supplies the configured UndoWorkKeys text as the description.
 */
package com.privavik.pulse.installer.processor.offline.cleanup;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer ( { IUndoInstallContext.class, IConfigurationContext.class })
@ConfigurationConsumer ( { UndoWorkKeys.class })
public class UndoWorkProcessor extends ProcessorWithFatalErrorHandling {

    public int getTotalWork () {
        return 100;
    }

    @Override
    protected SequenceResult runWithErrorHandling (IProgressMonitor monitor)
            throws Exception {
        IUndoInstallContext undoInstallContext = getContextProvider ().getContext (IUndoInstallContext.class);
        IStatus status = undoInstallContext.undo (monitor);
        // A null status counts as success, like an OK one. An ERROR status, for example, is thrown
        // inside a CoreException that keeps its message and exception.
        if(status != null && !status.isOK ()) {
            throw new CoreException (status);
        } else {
            return SequenceResult.createNext ();
        }
    }

    @Override
    protected boolean describeError (IStatus status, IUnexpectedErrorContext context) {
        // The text comes from configuration, not from the status, so every undo failure is
        // described the same way.
        IConfigurationContext conf = getContextProvider ().getContext (
                IConfigurationContext.class);
        context.setSimpleErrorDescription (conf.get (UndoWorkKeys.ERROR_DESCRIPTION));

        return true;
    }

}
