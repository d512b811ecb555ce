/*
 * Runs the integrity check once, as an early background step. It marks the shared context as
 * running, verifies in yielding prescan mode while reporting to the joinable monitor, and then
 * returns a success or failure visualization built from configured image and label keys.
 */
package com.privavik.pulse.installer.processor.offline.integrity;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.BackgroundResultVisualization;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IReentrantProcessor;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * verifies the integrity of the bundles
 */
@ContextProvider(IIntegrityCheckContext.class)
public class PrescanBundleIntegrityProcessor extends AbstractScanBundleIntegrityProcessor implements IReentrantProcessor {

	public SequenceResult run(IProgressMonitor monitor) {
		IIntegrityCheckContext context = getContextProvider().getContext(
				IIntegrityCheckContext.class);
		// Skips when the check was started before, either by an earlier run or by a foreground
		// step that joined first.
		if (context.hasStarted()) {
			return SequenceResult.createNext();
		}
		IProgressMonitor jpm = context.markRunning();
		try {
			verifyIntegrity(true, jpm);
		} catch (Throwable e1) {
			InstallLog.io().log(Level.SEVERE, "Failure checking integrity of installer distribution", e1); //$NON-NLS-1$
			context.setResult(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
					"Failure checking integrity of installer distribution", e1)); //$NON-NLS-1$
		} finally {
			// done runs even after an exception, so a thread waiting in join is released.
			jpm.done();
		}
		IStatus result = context.getResult();
		IConfigurationContext configurationContext = getContextProvider().getContext(
				IConfigurationContext.class);
		BackgroundResultVisualization bgri;
		// A cancelled check stores the cancel status, which is not OK, so it is shown with the
		// failure image and label.
		if (result.isOK()) {
			bgri = new BackgroundResultVisualization(ScanBundleIntegrityKeys.SUCCESS_IMAGE, configurationContext
					.get(ScanBundleIntegrityKeys.SUCCESS_LABEL), getContextProvider());
		} else {
			bgri = new BackgroundResultVisualization(ScanBundleIntegrityKeys.FAILURE_IMAGE, configurationContext
					.get(ScanBundleIntegrityKeys.FAILURE_LABEL), getContextProvider());
		}
		return SequenceResult.createNext(bgri);
	}

	public boolean needsToRun() {
		IIntegrityCheckContext context = getContextProvider().getContext(
				IIntegrityCheckContext.class);
		return !context.hasStarted();
	}

}
