/*
 * Routes an offline plugin install by reading the target installation's config.ini. It jumps to
 * "pulse-managed" when either Pulse client property is set, to "p2-managed" when
 * eclipse.p2.profile is set, and to "eclipse-not-compatible" otherwise. config.ini is looked for
 * under configuration in the standalone directory, then in a directory from
 * inferEclipseConfigurationDirectoryFromIni, which here returns null. Every failure goes through
 * incompatible, which fills the shared IUnexpectedErrorContext with a formatted message and a
 * status before taking that same jump.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Choose path based on basic compatibility with plugin install.
 */
@ContextConsumer({ IStandaloneEclipseDirectoryContext.class, IConfigurationContext.class })
@ContextProvider({ IUnexpectedErrorContext.class })
@ProcessorOn(required = { "eclipse-not-compatible", "pulse-managed", "p2-managed" })
@ConfigurationConsumer(PluginInstallCompatibilityKeys.class)
public class CheckEclipseCompatibilityWithPluginInstallProcessor extends Processor {

	public CheckEclipseCompatibilityWithPluginInstallProcessor() {
	}

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		File standaloneEclipseBase = getContextProvider()
				.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneEclipseDirectory();
		File standaloneUserSelectedPath = getContextProvider()
				.getContext(IStandaloneEclipseDirectoryContext.class).getStandaloneUserSelectedPath();
		InstallLog.io().log(Level.INFO, "Resolving plugin to be installed against {0}", standaloneEclipseBase);
		File configurationDir = new File(standaloneEclipseBase, "configuration");

		// Because the default inferEclipseConfigurationDirectoryFromIni returns null, a base
		// without configuration/config.ini always ends here with CONFIGURATION_AREA_NOT_FOUND. A
		// subclass override may supply another directory, but it must also hold config.ini.
		if (!new File(configurationDir, "config.ini").exists()) {
			configurationDir = inferEclipseConfigurationDirectoryFromIni(standaloneEclipseBase);
			if (configurationDir == null || !new File(configurationDir, "config.ini").exists()) {
				return incompatible(null, PluginInstallCompatibilityKeys.CONFIGURATION_AREA_NOT_FOUND,
						standaloneUserSelectedPath);
			}
		}

		// Step 1: Check pulse managed first; these check just config.ini properties
		File configFile = new File(configurationDir, "config.ini");
		Properties configIniProps = null;
		try {
			configIniProps = readPropertiesFrom(configFile);
			InstallLog.io().log(Level.INFO,
					"Checking for p2- or Pulse-centric values in config.ini settings; all settings: {0}",
					configIniProps);
			monitor.worked(1);
		} catch (IOException e1) {
			// The IOException is passed along so that it becomes the cause of the recorded error
			// status.
			return incompatible(e1, PluginInstallCompatibilityKeys.CONFIG_INI_READ_ERROR, standaloneUserSelectedPath);
		}
		String basedirOverride = configIniProps.getProperty("com.privavik.pulse.client.basedir.location.override");
		String blueprintId = configIniProps.getProperty("com.privavik.pulse.client.blueprint.id");
		// The Pulse keys are tested before the p2 profile. A config.ini that carries both, for
		// example a blueprint id and eclipse.p2.profile, therefore takes the pulse-managed branch.
		if (basedirOverride != null || blueprintId != null) {
			// Jump to a pulse-managed branch for separate handling
			return createJumpResult("pulse-managed");
		}

		// Step 2: Check for p2
		String eclipseP2Profile = configIniProps.getProperty("eclipse.p2.profile");
		if (eclipseP2Profile != null) {
			// Jump to a p2-managed branch for separate handling
			return createJumpResult("p2-managed");
		}

		// Must not be managed by pulse or p2
		return incompatible(null, PluginInstallCompatibilityKeys.NOT_P2_OR_PULSE_MANAGED, standaloneUserSelectedPath);
	}

	// Looks up the text for the key in IConfigurationContext and, when args are given, formats
	// them into it; a text with {0} and the user-selected path yields that path in the message. A
	// CoreException contributes its own status, any other throwable becomes the cause of a new
	// ERROR status, and with no throwable the status carries only the message.
	private SequenceResult incompatible(Throwable error, TextKey simpleDescriptionKey, Object... args) {
		String simpleDescription = getContextProvider()
				.getContext(IConfigurationContext.class).get(simpleDescriptionKey);

		if (args != null && args.length > 0) {
			simpleDescription = MessageFormat.format(simpleDescription, args);
		}

		IUnexpectedErrorContext errorContext = getContextProvider()
				.getContext(IUnexpectedErrorContext.class);

		errorContext.setFailurePoint(this.getClass().getName());
		errorContext.setSimpleErrorDescription(simpleDescription);

		if (error instanceof CoreException) {
			errorContext.addError(((CoreException) error).getStatus());
		} else if (error != null) {
			errorContext.addError(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					simpleDescription, error));
		} else {
			errorContext.addError(
					new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", simpleDescription));
		}

		return createJumpResult("eclipse-not-compatible");
	}

	// Protected so the loading can be replaced. An IOException from loading propagates to run,
	// which reports CONFIG_INI_READ_ERROR.
	protected Properties readPropertiesFrom(File configIni) throws IOException {
		SortedProperties properties = new SortedProperties();
		properties.load(configIni);
		return properties;
	}

	// Returning null makes run treat a missing configuration/config.ini as no configuration area
	// at all.
	protected File inferEclipseConfigurationDirectoryFromIni(File base) {
		// Allow for subclasses to possibly consult the original config.ini file
		return null;
	}
}
