/*
 * Prepares the p2 provider for installing into a plain p2-managed IDE, taking the p2 data area and
 * profile id from its config.ini. The data area defaults to p2 under the installation, may be
 * given relative to the configuration directory with the @config.dir prefix or as a plain path,
 * and must exist. Client paths are reused when already initialized and otherwise pointed at a
 * fresh temporary directory. The named profile is loaded, corrected when roaming, checked for
 * support and stored with its inferred version in IStandaloneEclipseP2Context; no blueprint is set
 * here.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Initializes {@link PulseClientPaths} and the p2 provider based on the IDE
 * installation directory and the p2 area discovered from its configuration.
 */
public class InitializeClientAndProvisioningForP2InstallationProcessor
		extends AbstractInitializeClientAndProvisioningProcessor {

	public InitializeClientAndProvisioningForP2InstallationProcessor() {
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		SubMonitor mon = SubMonitor.convert(monitor, 20);

		File standaloneEclipseBase = getContextProvider()
				.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneEclipseDirectory();
		File standaloneUserSelectedPath = getContextProvider()
				.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneUserSelectedPath();
		InstallLog.io().log(Level.INFO, "Resolving plugin to be installed against {0}", standaloneEclipseBase);
		File configurationDir = new File(standaloneEclipseBase, "configuration");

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

		// Locate the p2 area from config.ini, defaulting to the p2 directory of the
		// installation
		File p2Base = null;
		String eclipseP2DataArea = configIniProps.getProperty("eclipse.p2.data.area");
		// Without the property, the installation's own p2 folder is used.
		if (eclipseP2DataArea == null) {
			p2Base = new File(standaloneEclipseBase, "p2");
		} else {
			// The substring skips the token plus the one separator after it, 12 characters. For
			// example, "@config.dir/../p2" leaves "../p2", which is resolved against the
			// configuration directory.
			if (eclipseP2DataArea.startsWith("@config.dir")) {
				// Pull out relative to the config directory
				p2Base = new File(configurationDir,
						eclipseP2DataArea.substring("@config.dir".length() + 1));
			} else {
				// Otherwise treat the value as a plain path
				p2Base = new File(eclipseP2DataArea);
			}
		}

		// Existence is checked before canonicalizing, and a path that cannot be canonicalized
		// falls back to its absolute form.
		if (!p2Base.exists()) {
			return incompatible(null, PluginInstallCompatibilityKeys.MISSING_P2_DATA_AREA, standaloneUserSelectedPath,
					p2Base);
		} else {
			try {
				p2Base = p2Base.getCanonicalFile();
			} catch (IOException ignored) {
				p2Base = p2Base.getAbsoluteFile();
			}
		}

		mon.worked(1);

		IUndoInstallContext undoHandling = getContextProvider()
				.getContext(IUndoInstallContext.class);

		// Client paths are not initialized: use a temporary work area for them
		if (!PulseClientPaths.isInitialized()) {
			try {
				// createTempFile yields a unique name only as a file, so the file is deleted and
				// recreated as a directory under that same name.
				File work = File.createTempFile("install-into-p2-", ".work");
				work.delete();
				work.mkdir();

				PulseClientPaths.initializeDirect(work);

				undoHandling.addUndoRunnable(new UndoP2ProviderInitialization());
				// The temporary directory is registered for cleanup on undo, together with undoing
				// the p2 provider initialization.
				undoHandling.addUndoRunnable(new CleanupTemporaryPulseClientPaths(work));
			} catch (IOException e) {
				return incompatible(e, PluginInstallCompatibilityKeys.FAILED_TEMP_AREA_CREATE,
						standaloneUserSelectedPath);
			}
		} else {
			// Existing client paths are kept here. Only a running p2 provider is shut down, with a
			// reset registered for undo.
			if (P2Provider.isInitialized()) {
				P2Provider.uninitialize();
				undoHandling.addUndoRunnable(new ResetP2ProviderInitialization());
			} else {
				undoHandling.addUndoRunnable(new UndoP2ProviderInitialization());
			}
		}
		mon.worked(3);

		String eclipseP2Profile = configIniProps.getProperty("eclipse.p2.profile");
		if (eclipseP2Profile == null) {
			return incompatible(null, PluginInstallCompatibilityKeys.MISSING_P2_PROFILE_ID,
					standaloneUserSelectedPath);
		}

		// The data area property is set to the resolved p2 directory before initializeExternalP2
		// is called with that same directory and the profile id.
		System.setProperty("eclipse.p2.data.area", p2Base.getAbsolutePath());
		P2Provider.initializeExternalP2(p2Base, eclipseP2Profile);
		mon.worked(3);

		IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = profileRegistry.getProfile(eclipseP2Profile);
		if (profile == null) {
			return incompatible(null, PluginInstallCompatibilityKeys.MISSING_P2_PROFILE, standaloneUserSelectedPath,
					eclipseP2Profile);
		}

		mon.worked(10);

		// Roaming profiles may hold install and cache locations that no longer match
		if ("true".equals(profile.getProperty("org.eclipse.equinox.p2.roaming"))) {
			profile = updateRoamingProfile(profile);
		}

		Version eclipseVersion = inferEclipseVersion(profile);

		// Validate that this Eclipse instance is supported
		SequenceResult possibleUnsupportedError = checkEclipseSupport(standaloneUserSelectedPath, eclipseVersion,
				profile.getProperty("org.eclipse.equinox.p2.environments"));

		if (possibleUnsupportedError != null) {
			return possibleUnsupportedError;
		}

		IStandaloneEclipseP2Context eclipseDiscovery = getContextProvider()
				.getContext(IStandaloneEclipseP2Context.class);
		eclipseDiscovery.setProfile(profile);
		eclipseDiscovery.setEclipseVersion(eclipseVersion);

		return SequenceResult.createNext();
	}

	/**
	 * Correct values for the roaming profile that might be out of date (due to the
	 * installation having been moved since)
	 */
	private IProfile updateRoamingProfile(IProfile profile) {
		// The casts tie this method to the internal p2 Profile and SimpleProfileRegistry types.
		// The profile stays locked for the whole check and is unlocked on both paths below.
		Profile smartProfile = (Profile) profile;
		IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
		SimpleProfileRegistry simpleProfileRegistry = (SimpleProfileRegistry) profileRegistry;
		simpleProfileRegistry.lockProfile(smartProfile);

		File checkAgainst = getContextProvider()
				.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneEclipseDirectory();

		// Canonicalizing makes the comparisons below see through differently written paths, so
		// /opt/ide/. compares equal to a stored /opt/ide.
		try {
			// Get the absolute, canonical path
			checkAgainst = checkAgainst.getCanonicalFile();
		} catch (IOException ignored) {
			// If we can't get a canonical path, gracefully degrade
			checkAgainst = checkAgainst.getAbsoluteFile();
		}

		boolean profileChanged = false;

		// The stored install folder is compared as a File, by path. Any difference rewrites it to
		// the current installation directory.
		File dirProfileWasWritten = new File(smartProfile.getProperty("org.eclipse.equinox.p2.installFolder"));
		if (!checkAgainst.equals(dirProfileWasWritten)) {
			smartProfile.setProperty("org.eclipse.equinox.p2.installFolder", checkAgainst.getAbsolutePath());
			profileChanged = true;
		}

		// The cache location is rewritten only when the property exists, and it is set to the
		// installation directory itself.
		String cachePathValue = smartProfile.getProperty("org.eclipse.equinox.p2.cache");
		if (cachePathValue != null) {
			if (!checkAgainst.equals(new File(cachePathValue))) {
				smartProfile.setProperty("org.eclipse.equinox.p2.cache", checkAgainst.getAbsolutePath());
				profileChanged = true;
			}
		}

		// A changed profile is written back and then re-read by id, so the caller receives the
		// registry's updated instance rather than the one that was edited.
		if (profileChanged) {
			simpleProfileRegistry.updateProfile(smartProfile);
			simpleProfileRegistry.unlockProfile(smartProfile);
			profile = profileRegistry.getProfile(smartProfile.getProfileId());
		} else {
			simpleProfileRegistry.unlockProfile(smartProfile);
		}

		return profile;
	}
}
