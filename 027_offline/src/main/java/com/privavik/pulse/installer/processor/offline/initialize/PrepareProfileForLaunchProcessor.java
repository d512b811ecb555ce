/*
 * Publishes the profile of the actionable blueprint through IProfileP2Context, so that processors
 * later in the sequence can take the P2 profile from that context. The processor runs in a single
 * step with no error handling of its own, and then continues the sequence.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer(IActionableBlueprintContext.class)
@ContextProvider(IProfileP2Context.class)
public class PrepareProfileForLaunchProcessor extends Processor {

	@Override
	public int getTotalWork() {
		return 10;
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		IActionableBlueprintContext blueprintContext = getContextProvider()
				.getContext(IActionableBlueprintContext.class);

		ClientBlueprint blueprint = blueprintContext.getActionableBlueprint();
		IProfileP2Context p2Context = getContextProvider()
				.getContext(IProfileP2Context.class);
		// This assumes that both contexts are present and that the blueprint has already been made
		// actionable by an earlier processor.
		p2Context.setProfile(blueprint.getProfile());

		return SequenceResult.createNext();
	}

}
