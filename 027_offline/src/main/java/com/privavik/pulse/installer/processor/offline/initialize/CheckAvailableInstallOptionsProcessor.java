/*
 * Sends the sequence to one of three named branches, based on the candidate blueprints context. It
 * jumps to not-installed when there are no candidates, to upgradeable when any blueprint is
 * upgradable, and to up-to-date otherwise. The ProcessorOn annotation lists the same three names
 * as required targets.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.ICandidateBlueprintsContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer ({
	ICandidateBlueprintsContext.class
})
@ProcessorOn(required={"not-installed","up-to-date","upgradeable"})
public class CheckAvailableInstallOptionsProcessor extends Processor {

	public int getTotalWork() {
		return 1;
	}

	public SequenceResult run(IProgressMonitor monitor) {
		monitor.beginTask("",1);
		try {
			ICandidateBlueprintsContext context = getContextProvider().getContext(ICandidateBlueprintsContext.class);
			// This test comes first, so an empty candidate set jumps to not-installed even when
			// the upgradable set is not empty.
			if (context.getCandidateBluperints().isEmpty()) {
				return createJumpResult("not-installed");
			} else if (!context.getUpgradableBlueprints().isEmpty()) {
				return createJumpResult("upgradeable");
			} else {
				return createJumpResult("up-to-date");
			}
		} finally {
			monitor.worked(1);
		}
	}

}
