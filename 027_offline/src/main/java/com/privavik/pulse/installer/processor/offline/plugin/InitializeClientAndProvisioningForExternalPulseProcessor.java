/*
 * Prepares client paths, common directories and the p2 provider for installing into an IDE whose
 * config.ini points at an external Pulse base directory. It reads config.ini, requires the basedir
 * override to exist, re-initializes PulseClientPaths on it and derives the common, logs,
 * configuration and work directories. It then starts p2 and loads the named profile and its
 * blueprint. Undo runnables are registered before global state is replaced, and on success the
 * profile, inferred version and blueprint go into IStandaloneEclipseP2Context for later
 * processors.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Initializes {@link PulseClientPaths} and {@link ICommonDirectoriesContext}
 * based on the IDE installation directory and the external Pulse base directory
 * set in its config.ini.
 */
@ContextProvider({ ICommonDirectoriesContext.class })
public class InitializeClientAndProvisioningForExternalPulseProcessor
		extends AbstractInitializeClientAndProvisioningProcessor {

	public InitializeClientAndProvisioningForExternalPulseProcessor() {
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		// Progress is reported on a 20-unit SubMonitor wrapping the caller's monitor.
		SubMonitor mon = SubMonitor.convert(monitor, 20);

		File standaloneEclipseBase = getContextProvider()
				.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneEclipseDirectory();
		File standaloneUserSelectedPath = getContextProvider()
				.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneUserSelectedPath();
		InstallLog.io().log(Level.INFO, "Resolving plugin to be installed against {0}", standaloneEclipseBase);
		File configurationDir = new File(standaloneEclipseBase, "configuration");

		// Unlike the compatibility check, the fallback here is the configuration directory already
		// recorded in the directory context.
		if (!new File(configurationDir, "config.ini").exists()) {
			configurationDir = getContextProvider()
					.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneEclipseConfiguration();
			if (configurationDir == null || !new File(configurationDir, "config.ini").exists()) {
				return incompatible(null, PluginInstallCompatibilityKeys.CONFIGURATION_AREA_NOT_FOUND,
						standaloneUserSelectedPath);
			}
		}

		mon.worked(1);

		File configFile = new File(configurationDir, "config.ini");
		Properties configIniProps = null;
		try {
			configIniProps = readPropertiesFrom(configFile);
			InstallLog.io().log(Level.INFO, "Checking for p2-centric values in config.ini settings; all settings: {0}",
					configIniProps);
			mon.worked(1);
		} catch (IOException e1) {
			return incompatible(e1, PluginInstallCompatibilityKeys.CONFIG_INI_READ_ERROR, standaloneUserSelectedPath);
		}

		// The common base needs to be valid to populate ICommonDirectoriesContext
		String basedirOverride = configIniProps.getProperty("com.privavik.pulse.client.basedir.location.override");
		// Without the override there is no external base to initialize from, so the install stops
		// before any global state is touched.
		if (basedirOverride == null) {
			return incompatible(null, PluginInstallCompatibilityKeys.PULSE_BASE_NOT_CONFIGURED,
					standaloneUserSelectedPath);
		}
		File commonBase = new File(basedirOverride);
		if (!commonBase.exists()) {
			// The missing directory is passed as an extra format argument so the message can name
			// it.
			return incompatible(null, PluginInstallCompatibilityKeys.PULSE_BASE_NOT_FOUND, standaloneUserSelectedPath,
					commonBase);
		}

		mon.worked(1);

		IUndoInstallContext undoHandling = getContextProvider()
				.getContext(IUndoInstallContext.class);

		// Register how to restore the common directories context on undo
		ICommonDirectoriesContext commonDirs = getContextProvider()
				.getContext(ICommonDirectoriesContext.class);
		// A common directory that was already set is restored on undo; otherwise the context is
		// cleared. Either way, undo leaves the context as it was before this run.
		if (commonDirs.getCommonDirectory() != null) {
			undoHandling.addUndoRunnable(new ResetCommonDirectoriesContext(commonDirs));
		} else {
			undoHandling.addUndoRunnable(new ClearCommonDirectoresContext(commonDirs));
		}

		// In both branches PulseClientPaths is uninitialized by the time initializeDirect runs.
		// When it was already set, a running p2 provider is shut down and the old base directory
		// is kept, so that undo can reinstate them.
		if (!PulseClientPaths.isInitialized()) {
			undoHandling.addUndoRunnable(new UndoP2ProviderInitialization());
			undoHandling.addUndoRunnable(new UndoPulseClientPathsInitialization());
		} else {
			// need to undo any p2 provider that is already initialized
			if (P2Provider.isInitialized()) {
				P2Provider.uninitialize();
				undoHandling.addUndoRunnable(new ResetP2ProviderInitialization());
			} else {
				undoHandling.addUndoRunnable(new UndoP2ProviderInitialization());
			}

			// lastly, drop the existing initialization, keeping the old base directory
			// so it can be restored on undo
			File oldValue = PulseClientPaths.getInstance().getBaseDirectory();
			undoHandling.addUndoRunnable(new ResetClientPathsInitialization(oldValue));

			PulseClientPaths.uninitialize();
		}

		PulseClientPaths.initializeDirect(commonBase);
		mon.worked(3);

		// initialize common directories context based on discovered values
		File commonBasePulse = PulseClientPaths.getInstance().getCommonBaseDirectory() == null
				? new File(commonBase, "Common")
				: PulseClientPaths.getInstance().getCommonBaseDirectory();
		// Values reported by the freshly initialized client paths win, and a null falls back to
		// fixed names. For example, with an override of /opt/pulse and no reported directories,
		// common is /opt/pulse/Common, logs is /opt/pulse/Common/logs and configuration is
		// /opt/pulse/Common/configuration. The cache directory is the same as the common
		// directory.
		commonDirs.setCommonDirectory(commonBasePulse);
		commonDirs.setCommonCacheDirectory(commonBasePulse);
		mon.worked(1);

		commonDirs.setLogsDirectory(PulseClientPaths.getInstance().getLogsDirectory() == null
				? new File(commonBasePulse, "logs")
				: PulseClientPaths.getInstance().getLogsDirectory());
		mon.worked(1);

		commonDirs.setConfigurationDirectory(PulseClientPaths.getInstance().getConfigurationDirectory() == null
				? new File(commonBasePulse, "configuration")
				: PulseClientPaths.getInstance().getConfigurationDirectory());
		mon.worked(1);

		// The work directory is always derived from the common directory and never taken from the
		// client paths.
		commonDirs.setWorkDirectory(new File(commonBasePulse, "work"));

		String eclipseP2Profile = configIniProps.getProperty("eclipse.p2.profile");
		// A missing profile id is detected only after client paths and common directories have
		// already been changed. The undo runnables registered above are what restore them.
		if (eclipseP2Profile == null) {
			return incompatible(null, PluginInstallCompatibilityKeys.MISSING_P2_PROFILE_ID,
					standaloneUserSelectedPath);
		}

		// The property is set first, so it is already in place when P2Provider.initialize() runs.
		// It points at the configuration directory of the client paths just initialized.
		System.setProperty("eclipse.p2.data.area",
				PulseClientPaths.getInstance().getConfigurationDirectory().getAbsolutePath());
		P2Provider.initialize();
		mon.worked(3);

		IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = profileRegistry.getProfile(eclipseP2Profile);
		// The profile id from config.ini must name a profile in the registry; otherwise
		// MISSING_P2_PROFILE puts that id in the message.
		if (profile == null) {
			return incompatible(null, PluginInstallCompatibilityKeys.MISSING_P2_PROFILE, standaloneUserSelectedPath,
					eclipseP2Profile);
		}

		mon.worked(10);

		// Figure out whether this is a Pulse-enabled profile and act based on that
		ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(profile, mon.newChild(1));

		// A profile for which no blueprint is found is reported as MISSING_BLUEPRINT, with the
		// profile id in the message.
		if (blueprint == null) {
			return incompatible(null, PluginInstallCompatibilityKeys.MISSING_BLUEPRINT, standaloneUserSelectedPath,
					eclipseP2Profile);
		}

		Version eclipseVersion = inferEclipseVersion(profile);

		// Validate that this Eclipse instance is supported
		SequenceResult possibleUnsupportedError = checkEclipseSupport(standaloneUserSelectedPath, eclipseVersion,
				profile.getProperty("org.eclipse.equinox.p2.environments"));

		// checkEclipseSupport signals rejection by returning a result, which is handed back
		// unchanged; null means the installation is supported.
		if (possibleUnsupportedError != null) {
			return possibleUnsupportedError;
		}

		// This point is reached only after every check has passed, so this processor writes
		// profile, version and blueprint together or not at all.
		IStandaloneEclipseP2Context eclipseDiscovery = getContextProvider()
				.getContext(IStandaloneEclipseP2Context.class);
		eclipseDiscovery.setProfile(profile);
		eclipseDiscovery.setEclipseVersion(eclipseVersion);
		eclipseDiscovery.setBlueprint(blueprint);

		return SequenceResult.createNext();
	}
}
