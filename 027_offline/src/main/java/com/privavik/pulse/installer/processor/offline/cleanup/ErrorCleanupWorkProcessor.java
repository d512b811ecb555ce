/*
 * Runs the install undo as an error-cleanup step and reports failures instead of rethrowing them.
 * It gets the undo context, runs undo with the given monitor, and records a non-OK status, or any
 * Throwable caught along the way, in the sequence log and in the unexpected-error context. After
 * either path the monitor is marked done and the step returns a next result.
 */
package com.privavik.pulse.installer.processor.offline.cleanup;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@ContextConsumer ( {
        IUndoInstallContext.class, IUnexpectedErrorContext.class, IConfigurationContext.class })
@ConfigurationConsumer ( { ErrorCleanupWorkKeys.class })
public class ErrorCleanupWorkProcessor extends Processor {

    public int getTotalWork () {
        return 100;
    }

    @Override
    public final SequenceResult run (IProgressMonitor monitor) {
        try {
            IUndoInstallContext undoInstallContext = getContextProvider ().getContext (IUndoInstallContext.class);
            IStatus status = undoInstallContext.undo (monitor);
            // A null status counts as success, like an OK one; only a non-OK status is logged with
            // its message and exception and then added to the error context.
            if (status != null && !status.isOK ()) {
                InstallLog.sequence ().log (
                        Level.SEVERE,
                        "An error occurred while running undo: " + status.getMessage (),
                        status.getException ());
                (getContextProvider ().getContext (
                        IUnexpectedErrorContext.class)).addError (status);
            }
        } catch (Throwable e) {
            // Catching Throwable also covers Errors and runtime exceptions from undo or from
            // adding the error, so control still reaches monitor.done.
            InstallLog.sequence ().log (
                    Level.SEVERE, "A fatal error was reported from " + this, e);
            (getContextProvider ().getContext (
                    IUnexpectedErrorContext.class)).addError (getStatusForThrowable (e));
        }

        // Reached after both the normal path and the caught-failure path.
        monitor.done ();
        return SequenceResult.createNext ();
    }

    // Because run is final, subclasses can change only this method. It wraps the Throwable in an
    // ERROR status that names the concrete class, for example "Fatal error in
    // ErrorCleanupWorkProcessor" for this class.
    protected Status getStatusForThrowable (Throwable e) {
        return new Status (IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", //$NON-NLS-1$
                "Fatal error in " + getClass ().getSimpleName (), e); //$NON-NLS-1$

    }

}
