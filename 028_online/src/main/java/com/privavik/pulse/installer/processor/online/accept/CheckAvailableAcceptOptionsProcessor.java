/*
 * Decides whether the blueprint named by the invitation already exists on the client, then jumps
 * to one of two named steps. It looks the blueprint up by its primary ID with client-only
 * freshness and fills the candidate, upgradable and up-to-date blueprint sets. When the blueprint
 * is found, it also records it as the actionable blueprint. The invitation blueprint context must
 * already hold a blueprint before this runs. On failure, describeError swaps in the configured
 * description.
 */
package com.privavik.pulse.installer.processor.online.accept;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.ICandidateBlueprintsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInvitationBlueprintContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The two labels under ProcessorOn are the exact jump targets that runWithErrorHandling returns,
 * so renaming one means renaming the other.
 */
@ContextConsumer({ IInvitationBlueprintContext.class,
		IConfigurationContext.class, IConfigurationContext.class })
@ContextProvider({ IActionableBlueprintContext.class,
		ICandidateBlueprintsContext.class })
@ConfigurationConsumer({ CheckAvailableAcceptOptionsKeys.class })
@ProcessorOn(required = { "already-installed",
		"not-installed" })
public class CheckAvailableAcceptOptionsProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		ICandidateBlueprintsContext candidateBlueprintsContext = getContextProvider()
				.getContext(ICandidateBlueprintsContext.class);

		IInvitationBlueprintContext invitationBlueprintContext = getContextProvider()
				.getContext(IInvitationBlueprintContext.class);
		// CLIENTONLY freshness is passed to the lookup, and a null result sends the processor down
		// the not-installed branch.
		ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(
				invitationBlueprintContext.getBlueprint().getPrimaryID(),
				ClientBlueprintFreshness.CLIENTONLY, monitor);
		if (blueprint != null) {
			IActionableBlueprintContext actionableBlueprintContext = getContextProvider()
					.getContext(IActionableBlueprintContext.class);
			actionableBlueprintContext.setActionableBlueprint(blueprint);
			// The found blueprint becomes the only candidate, and the up-to-date set gets its own
			// copy of that set, so adding to one set later does not change the other.
			Set<ClientBlueprint> set = new HashSet<ClientBlueprint>(
					Collections.singleton(blueprint));
			candidateBlueprintsContext.setCandidateBlueprints(set);
			// Upgradable stays empty, so on this path the found blueprint counts only as up to
			// date.
			candidateBlueprintsContext
					.setUpgradableBlueprints(new HashSet<ClientBlueprint>());
			candidateBlueprintsContext
					.setUpToDateBlueprints(new HashSet<ClientBlueprint>(set));
			// The label must match one listed under ProcessorOn.
			return createJumpResult("already-installed");
		} else {
			// Every set is given a fresh empty set rather than left as it was, so later steps on
			// the not-installed path never see sets left over from earlier.
			candidateBlueprintsContext
					.setCandidateBlueprints(new HashSet<ClientBlueprint>());
			candidateBlueprintsContext
					.setUpgradableBlueprints(new HashSet<ClientBlueprint>());
			candidateBlueprintsContext
					.setUpToDateBlueprints(new HashSet<ClientBlueprint>());
			return createJumpResult("not-installed");
		}
	}

	@Override
	protected boolean describeError(IStatus input,
			IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		// The input status is ignored; the description always comes from the configured
		// ERROR_DESCRIPTION key, and true is returned in every case.
		errorContext.setSimpleErrorDescription(configurationContext
				.get(CheckAvailableAcceptOptionsKeys.ERROR_DESCRIPTION));
		return true;
	}
}
