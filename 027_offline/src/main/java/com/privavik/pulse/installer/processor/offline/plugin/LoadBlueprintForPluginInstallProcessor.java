/*
 * Makes the blueprint found during discovery the actionable blueprint and publishes the target
 * environment of that blueprint's profile. It reads the blueprint stored in
 * IStandaloneEclipseP2Context and writes IActionableBlueprintContext, then
 * IProfileTargetEnvironmentContext. That order is needed because the profile is read back from the
 * actionable blueprint just set. Exceptions are left to the fatal-error handling of the base
 * processor.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({ IStandaloneEclipseP2Context.class })
@ContextProvider({ IActionableBlueprintContext.class, IProfileTargetEnvironmentContext.class })
@ProcessorOn(required = { "eclipse-not-compatible" })
public class LoadBlueprintForPluginInstallProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		getContextProvider().getContext(IActionableBlueprintContext.class)
				.setActionableBlueprint(getContextProvider()
						.getContext(IStandaloneEclipseP2Context.class).getBlueprint());

		// Use the target environment of the profile of the Eclipse we're installing into
		IProfile profile = getContextProvider()
				.getContext(IActionableBlueprintContext.class).getActionableBlueprint().getProfile();

		// When the blueprint has no profile, no target environment is set, and the processor still
		// moves on to the next step.
		if (profile != null) {
			String targetEnvironment = profile.getProperty("org.eclipse.equinox.p2.environments");

			getContextProvider()
					.getContext(IProfileTargetEnvironmentContext.class).setTargetEnvironment(targetEnvironment);
		}

		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus error, IUnexpectedErrorContext errorDescriber) {
		return false;
	}
}
