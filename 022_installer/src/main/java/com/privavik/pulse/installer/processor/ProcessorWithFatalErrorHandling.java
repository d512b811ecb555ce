/*
 * Wraps a processor's work so that any failure other than a sequence termination is recorded in
 * the unexpected-error context and turned into a jump to the "fatal-error" sequence. Subclasses
 * supply the work in runWithErrorHandling and refine the message in describeError, and run is
 * final so the wrapping always applies. A CoreException keeps its own status, while any other
 * throwable gets a generic error status from getStatusForThrowable.
 */
package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@ProcessorOn (required="fatal-error")
@ContextProvider (IUnexpectedErrorContext.class)
public abstract class ProcessorWithFatalErrorHandling extends Processor {
	@Override
	public final SequenceResult run(IProgressMonitor monitor) {
		try {
			return runWithErrorHandling(monitor);
		} catch (SequenceTerminated e) {
			throw e;
		} catch (CoreException e) {
			InstallLog.sequence ().log(Level.SEVERE, "An error occurred while running [" 
					+ getClass ().getSimpleName () + "]: " + e.getStatus().getMessage(), e);
			IUnexpectedErrorContext errorContext = getContextProvider().getContext(IUnexpectedErrorContext.class);
			errorContext.addError(e.getStatus());
			errorContext.setFailurePoint(getClass().getSimpleName());
			errorContext.setSimpleErrorDescription(e.getStatus().getMessage());
			// describeError runs after the generic description is set, so it may replace it; a
			// failure inside it is only logged, so the jump to fatal-error still happens.
			try {
				describeError(e.getStatus(), errorContext);
			} catch (Exception innerError) {
				InstallLog.sequence().log(Level.WARNING, (new StringBuilder()).append("Unable to describe error for ").append (getClass().getSimpleName()).toString(), innerError);
			}
			return createJumpResult("fatal-error");		
		} catch (Throwable e) {
			InstallLog.sequence().log(Level.SEVERE, "A fatal error was reported from " + this, e);		
			IUnexpectedErrorContext errorContext = getContextProvider().getContext(IUnexpectedErrorContext.class);
			Status coreStatus = getStatusForThrowable(e);
			errorContext.setSimpleErrorDescription(coreStatus.getMessage());
			errorContext.setFailurePoint(getClass().getSimpleName());
			errorContext.addError(coreStatus);
			try {
				describeError(coreStatus, errorContext);
			} catch (Exception innerError) {
				InstallLog.sequence().log(Level.WARNING, (new StringBuilder()).append("Unable to describe error for ").append (getClass().getSimpleName()).toString(), innerError);
			}
			return createJumpResult("fatal-error");
		}
	}

	// Subclasses may override this to build a different status for non-CoreException failures; the
	// default wraps the throwable with a message naming the failing class.
	protected Status getStatusForThrowable(Throwable e) {
		return new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "Fatal error in " + getClass().getSimpleName(), e);
	}

	protected abstract boolean describeError(IStatus status, IUnexpectedErrorContext errorContext);
	
	protected abstract SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception;
}
