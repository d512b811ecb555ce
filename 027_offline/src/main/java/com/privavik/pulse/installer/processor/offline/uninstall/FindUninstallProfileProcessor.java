/*
 * Chooses the blueprint that the uninstall sequence acts on and stores it in the
 * actionable-blueprint context. A blueprint location in a system property is tried first. If that
 * yields nothing, the p2 profile named by another system property is looked up and its blueprint
 * is read. If neither a profile nor a blueprint is found, a warning is recorded instead of a
 * failure, and the step still returns the next-step result. Errors that escape to the base class
 * are described with one configured text.
 */
package com.privavik.pulse.installer.processor.offline.uninstall;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

@ContextProvider(IActionableBlueprintContext.class)
@ConfigurationConsumer(UninstallKeys.class)
@ContextConsumer({IConfigurationContext.class, IInstallerWarningContext.class})
public class FindUninstallProfileProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
		// A non-null result here skips the profile lookup entirely.
		ClientBlueprint referencedBlueprint = getBlueprintToUninstall();
		if (referencedBlueprint != null) {
			blueprintContext.setActionableBlueprint(referencedBlueprint);
		} else {
			// Null when the property is unset, the registry service is unavailable, or the
			// registry has no such profile.
			IProfile profile = getProfileToUninstall();
			if (profile == null) {
				IStatus error = new Status(
					IStatus.WARNING, //when error profile still might be uninstalled
					"com.privavik.pulse.installer.processor.offline", 
					"Can not find profile to uninstall, removing the profile install directory",
					new IllegalStateException("Can not find profile to uninstall"));
				
				//warn instead of error to allow the uninstall to proceed
				IInstallerWarningContext warningContext = getContextProvider().getContext(IInstallerWarningContext.class);
				warningContext.addWarning(error);
			} else {
				// Reads the blueprint recorded for the found profile, reusing the monitor passed
				// to this step.
				ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(profile, monitor);
				if (blueprint == null) {
					IStatus error = new Status(
							IStatus.WARNING, //when error profile still might be uninstalled
							"com.privavik.pulse.installer.processor.offline", 
							"Can not find blueprint to uninstall, removing the profile install directory",
							new IllegalStateException("Can not find profile to uninstall"));
					
					//warn instead of error to allow the uninstall to proceed
					IInstallerWarningContext warningContext = getContextProvider().getContext(IInstallerWarningContext.class);
					warningContext.addWarning(error);
				}
				
				// Runs even when the blueprint is null, so the context is given null. In the
				// no-profile branch the context is not touched at all.
				blueprintContext.setActionableBlueprint(blueprint);
			}
		}
		
		// Every path that returns normally advances, so a missing profile or blueprint only leaves
		// a warning behind.
		return SequenceResult.createNext();
	}

	private IProfile getProfileToUninstall() {
		String profileId = System.getProperty("com.privavik.pulse.installed.profile");
		IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = null;
		// Without both the id and the registry service, the lookup is skipped and null is
		// returned.
		if (profileId != null && profileRegistry != null) {
			profile = profileRegistry.getProfile(profileId);
		}
		return profile;
	}
	
	private ClientBlueprint getBlueprintToUninstall() {		
		String blueprintURL = System.getProperty("com.privavik.pulse.installed.blueprint");
		if (blueprintURL != null) {
			try {
				// Uses CLIENTONLY freshness and its own NullProgressMonitor, so no progress
				// reaches the step's monitor.
				return ClientBlueprintServices.getBlueprint(blueprintURL, ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor());
			} catch (CoreException e) {
				// Only CoreException is caught. The failure is logged and handled like an unset
				// property, which falls back to the profile lookup.
				InstallLog.sequence().log(Level.WARNING, "Could not load blueprint for uninstaller: " + blueprintURL, e);
			}
		}
		
		return null;
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// An OK status gets no description and false is returned.
		if (status.isOK()) {
			return false;
		}
		
		// Every non-OK status gets the same configured FIND_PROFILE_ERROR_DESCRIPTION text,
		// whatever its severity or cause.
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		String description = configurationContext.get(UninstallKeys.FIND_PROFILE_ERROR_DESCRIPTION);
		errorContext.setSimpleErrorDescription(description);
		return true;
	}
}
