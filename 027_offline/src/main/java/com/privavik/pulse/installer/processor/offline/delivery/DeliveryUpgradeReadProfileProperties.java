/*
 * Reads the installed profile's p2 environments and nl properties into the target-environment
 * context. It forces the x86_64 architecture when the switch-to-64 context asks for it. After
 * that, the context must hold a windowing system, an architecture and an operating system. If any
 * is missing, an IllegalStateException is thrown that quotes the raw environment string. The
 * language code is then stored as read. describeError returns false for every status.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileSwitchTo64Context;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextProvider( {
		IProfileTargetEnvironmentContext.class,
		IProfileSwitchTo64Context.class })
@ContextConsumer( {
		IProfileP2Context.class,
		IDeliveryPackageMetaContext.class })
public class DeliveryUpgradeReadProfileProperties extends
		ProcessorWithFatalErrorHandling {

	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext unexpected) {
		return false;
	}

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IProfileP2Context contextP2 = getContextProvider()
				.getContext(IProfileP2Context.class);
		IProfileTargetEnvironmentContext contextTarget = getContextProvider()
				.getContext(IProfileTargetEnvironmentContext.class);
		IProfile profile = contextP2.getProfile();
		String environment = profile
				.getProperty("org.eclipse.equinox.p2.environments");
		String language = profile.getProperty("org.eclipse.equinox.p2.nl");

		// The architecture override comes after this call and the checks come after both. A
		// profile switched to 64-bit therefore passes the architecture check with X86_64 even if
		// the environment string gave none.
		contextTarget.setTargetEnvironment(environment);
		//Switch the profile from 32-bit to 64-bit if requested
		if (getContextProvider().getContext(
				IProfileSwitchTo64Context.class).isSwitchTo64()) {
			contextTarget.setArchitecture(IProfileTargetEnvironmentContext.Architecture.X86_64);
		}

		// The message quotes the raw property, which is null when the profile has no environments
		// property.
		if (contextTarget.getWindowingSystem() == null)
			throw new IllegalStateException(
					"Unable to determine windowing system from installed profile: "
							+ environment);
		if (contextTarget.getArchitecture() == null)
			throw new IllegalStateException(
					"Unable to determine architecture from installed profile: "
							+ environment);
		if (contextTarget.getOperatingSystem() == null)
			throw new IllegalStateException(
					"Unable to determine operating system from installed profile: "
							+ environment);

		// The language is stored without a check and may be null when the profile has no nl
		// property.
		contextTarget.setLanguageCode(language);

		return SequenceResult.createNext();
	}

}
