package com.privavik.pulse.installer.processor.offline.integrity;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * verifies the integrity of the bundles
 */
@ContextConsumer(IIntegrityCheckContext.class)
@ProcessorOn(required="integrity-error")
public class ScanBundleIntegrityProcessor extends AbstractScanBundleIntegrityProcessor {
	
	/**
	 * While the check is pending this step reports 200 units of total work, and only 10 once a
	 * result is stored.
	 */
	public int getTotalWork() {
		if (getContextProvider().getContext(IIntegrityCheckContext.class).hasFinished())
			return 10;
		else 
			return 200;
	}

    public SequenceResult run(IProgressMonitor monitor) {
		IIntegrityCheckContext context = getContextProvider().getContext(
				IIntegrityCheckContext.class);
		// Joins a prescan that is already running and waits on it; join returns false when none
		// was marked running, and the check is then done here at full speed on this step's
		// monitor.
		if (!context.join(monitor)) {
			try {
				verifyIntegrity(false, monitor);
			} catch (Throwable e) {
				InstallLog.io().log(Level.SEVERE,
						"Failure checking integrity of installer distribution", e); //$NON-NLS-1$
				context.setResult(new Status(IStatus.ERROR,
						"com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
						"Failure checking integrity of installer distribution", e)); //$NON-NLS-1$
			}
		}
		// Any non-OK result, including a cancel or a caught failure, returns the integrity-error
		// jump result instead of the next step.
		if (!context.getResult().isOK()) {
			return createJumpResult("integrity-error"); //$NON-NLS-1$
		}
		return SequenceResult.createNext();
	}

	/* (non-Javadoc)
	 * @see com.privavik.pulse.installer.processor.offline.integrity.AbstractScanBundleIntegrityProcessor#getLabelForProgress(java.lang.String)
	 */
	@Override
	public String getLabelForProgress(String label) {
		// Once the check has finished, the caller's label passes through unchanged; until then the
		// configured progress text is shown.
		if (getContextProvider().getContext(IIntegrityCheckContext.class).hasFinished()) {
			return label;
		} else {
			return super.getLabelForProgress(label);
		}
	}

}
