/*
 * Runs cleanup on the undo context as a sequence step and leaves failure handling to the
 * ProcessorWithFatalErrorHandling base class. When something fails, describeError sets the
 * configured UndoResetKeys text as the simple error description.
 */
package com.privavik.pulse.installer.processor.offline.cleanup;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer ( { IUndoInstallContext.class, IConfigurationContext.class })
@ConfigurationConsumer ( { UndoResetKeys.class })
public class UndoResetProcessor extends ProcessorWithFatalErrorHandling {

    // A work size of 10, a tenth of the 100 that the undo steps report.
    public int getTotalWork () {
        return 10;
    }

    @Override
    protected SequenceResult runWithErrorHandling (IProgressMonitor monitor)
            throws Exception {
        IUndoInstallContext undoInstallContext = getContextProvider ().getContext (IUndoInstallContext.class);
        // Any exception from cleanup leaves runWithErrorHandling and reaches the base class's
        // handling.
        undoInstallContext.cleanup (monitor);

        return SequenceResult.createNext ();
    }

    @Override
    protected boolean describeError (IStatus status, IUnexpectedErrorContext context) {
        // The configuration context is fetched on each call. The description does not depend on
        // the status passed in, so every failure shows the same configured text.
        IConfigurationContext conf = getContextProvider ().getContext (
                IConfigurationContext.class);
        context.setSimpleErrorDescription (conf.get (UndoResetKeys.ERROR_DESCRIPTION));

        // Returns true once the description has been set.
        return true;
    }

}
