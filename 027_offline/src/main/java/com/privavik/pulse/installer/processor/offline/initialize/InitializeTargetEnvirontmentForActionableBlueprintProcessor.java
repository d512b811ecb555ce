/*
 * Fills the profile target environment context by copying the target environment that the
 * actionable blueprint already holds. Unlike InitializeTargetEnvironmentProcessor, it does no
 * platform probing, platform-list choice or locale parsing. It declares one unit of work and reads
 * its error text from its own configuration key set.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer( { IInstallerInstanceContext.class, IConfigurationContext.class, IActionableBlueprintContext.class })
@ContextProvider(IProfileTargetEnvironmentContext.class)
@ConfigurationConsumer(InitializeTargetEnvironmentForActionableBlueprintKeys.class)
public class InitializeTargetEnvirontmentForActionableBlueprintProcessor extends
		ProcessorWithFatalErrorHandling {
	
	@Override
	public int getTotalWork() {
		return 1;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor progressMonitor)
			throws Exception {
		IProfileTargetEnvironmentContext targetEnvContext = getContextProvider().getContext(IProfileTargetEnvironmentContext.class);
		// The whole target environment is set in one call. Both the blueprint context and its
		// actionable blueprint are dereferenced without a null check, so both must be present.
		targetEnvContext.setTargetEnvironment(getContextProvider().getContext(IActionableBlueprintContext.class).getActionableBlueprint().getTargetEnvironment());
		return SequenceResult.createNext();
	}

	// Reads the ERROR_DESCRIPTION key this processor consumes.
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// The status is not used; every failure gets the same configured text, and true is
		// returned.
		errorContext
				.setSimpleErrorDescription(getContextProvider().getContext(
						IConfigurationContext.class).get(InitializeTargetEnvironmentForActionableBlueprintKeys.ERROR_DESCRIPTION));
		return true;
	}
	
}
