/*
 * Initializes the catalog held by the bundled software context as one step with a single unit of
 * work. An exception from initializeCatalog propagates out of runWithErrorHandling, and
 * describeError supplies the configured LoadBundledSoftwareKeys text as the error description.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer( { IConfigurationContext.class })
@ContextProvider(IBundledSoftwareContext.class)
@ConfigurationConsumer(LoadBundledSoftwareKeys.class)
public class LoadBundledSoftwareProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 1;
	}

	@Override
	protected SequenceResult runWithErrorHandling(
			IProgressMonitor progressMonitor) throws Exception {
		// The total of 1 matches getTotalWork, so the single worked(1) call below completes the
		// task.
		SubMonitor progress = SubMonitor.convert(progressMonitor, 1);
		
		try
		{
			getContextProvider().getContext(IBundledSoftwareContext.class).initializeCatalog();
			progress.worked(1);
		}finally
		{
			// done() runs even when initializeCatalog throws, so the monitor is left finished.
			progress.done();
		}
		
		return SequenceResult.createNext();
	}
	
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		errorContext
				.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(LoadBundledSoftwareKeys.ERROR_DESCRIPTION));
		return true;
	}

}
