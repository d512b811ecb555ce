/*
 * Finds the profile to remove from the actionable blueprint, or from the profile id in the
 * com.privavik.pulse.installed.profile system property when there is no blueprint or it has no
 * profile, and fails with the configured no-profile message when neither gives one. The p2 engine
 * then uninstalls every unit the profile holds. Only after it succeeds are the registry entry,
 * shortcuts, installation folder, delivery center entry and stored blueprint removed, so a failed
 * engine run leaves all of them in place. describeError turns any failure into the configured
 * error description.
 */
package com.privavik.pulse.installer.processor.offline.uninstall;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Removes the installed blueprint: its profile's units are uninstalled through the p2 engine, the
 * profile is removed from the registry, its installation folder deleted (with the paths that
 * uninstall.explicit.profile.contents names, comma-separated, relative to it), the blueprint
 * taken out of the client's store and a delivery package out of the delivery center registry
 * (its shortcuts deleted).
 */
@ContextConsumer({ IActionableBlueprintContext.class, IConfigurationContext.class })
@ConfigurationConsumer(UninstallKeys.class)
public class UninstallProfileProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		// The amount of work this processor reports; the run itself splits its monitor into 20
		// units of its own.
		return 50;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// The 20 units go 1 to the unit query, 10 to the engine run, none to each explicit path
		// and 7 to deleting the folder, 18 in all.
		SubMonitor progress = SubMonitor.convert(monitor, 20);
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		ClientBlueprint blueprint = getContextProvider().getContext(IActionableBlueprintContext.class)
				.getActionableBlueprint();
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		// The blueprint's profile takes precedence, and the system property is only read when it
		// gives none.
		IProfile profile = blueprint != null ? blueprint.getProfile() : null;
		if (profile == null && System.getProperty("com.privavik.pulse.installed.profile") != null)
			profile = registry.getProfile(System.getProperty("com.privavik.pulse.installed.profile"));
		if (profile == null)
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					configuration.get(UninstallKeys.UNINSTALL_ERROR_NO_PROFILE)));

		List<Operand> operands = new ArrayList<Operand>();
		// Each unit becomes an operand from the unit to null, which removes it; a profile with no
		// units gives an empty plan.
		for (IInstallableUnit unit : profile.query(QueryUtil.createIUAnyQuery(), progress.newChild(1)))
			operands.add(new InstallableUnitOperand(unit, null));
		IStatus status = P2Provider.service(IEngine.class).perform(
				new ProvisioningPlan(profile, operands.toArray(new Operand[operands.size()]),
						new ProvisioningContext(P2Provider.getAgent())),
				PhaseSetFactory.createDefaultPhaseSet(), progress.newChild(10));
		// Only error severity stops the uninstall, so warnings pass; the engine's status is kept
		// as the cause.
		if (status.matches(IStatus.ERROR))
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					configuration.get(UninstallKeys.UNINSTALL_ERROR), new CoreException(status)));
		// Done only after the engine succeeded; the profile's properties stay readable below
		// through the object already held.
		registry.removeProfile(profile.getProfileId());

		// a delivery package's shortcuts are recorded under its guid, in its folder: gone with it
		String packageGUID = profile.getProperty("com.privavik.pulse.delivery.package.guid");
		if (packageGUID != null)
			ShortcutServices.getDefault().deleteShortcuts(packageGUID);
		String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if (installFolder != null) {
			// The explicit paths are deleted before the folder itself, each trimmed and blanks
			// skipped: "a, ,b" deletes installFolder/a and installFolder/b.
			String explicit = configuration.get(UninstallKeys.UNINSTALL_EXPLICIT_PROFILE_CONTENTS);
			if (explicit != null)
				for (String path : explicit.split(","))
					if (path.trim().length() > 0)
						PlatformServices.getInstance().deleteAll(new File(installFolder, path.trim()), progress.newChild(0));
			PlatformServices.getInstance().deleteAll(new File(installFolder), progress.newChild(7));
		}

		// The delivery center entry is removed only after its shortcuts and folder are gone.
		if (packageGUID != null)
			DeliveryCenterRegistry.getInstance().removeGuid(packageGUID);
		if (blueprint != null) {
			// The audit entry records a null folder when the profile had no install folder
			// property.
			blueprint.logToAudit("Uninstalled from {0}", installFolder);
			ClientBlueprintServices.delete(blueprint);
		}
		InstallLog.install().log(Level.INFO, "Uninstalled profile {0}", profile.getProfileId());
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// Returning true marks the failure as described by the configured text.
		errorContext.setSimpleErrorDescription(
				getContextProvider().getContext(IConfigurationContext.class).get(UninstallKeys.ERROR_DESCRIPTION));
		return true;
	}
}
