/*
 * Validates the unattended "directory.profile" setting and records it, together with the shared
 * common directory, in the profile install directories context. The path is checked by
 * UnattendedCheckBaseDirProcessor.validateDirectory, and a non-null result becomes the message of
 * an UnattendedInvalidSettingException. A null setting raises UnattendedMissingSettingException
 * instead. The common directory must already be available from ICommonDirectoriesContext when this
 * step runs. describeError always supplies a description: the two setting exceptions get generic
 * failure texts, and any other cause gets this processor's own ERROR_DESCRIPTION.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer({ IConfigurationContext.class, IUnattendedSettingsContext.class, ICommonDirectoriesContext.class })
@ContextProvider({ IProfileInstallDirectoriesContext.class, IDirectorySelectionUndoCheckpointContext.class })
@ConfigurationConsumer({ UnattendedCheckProfileDirKeys.class, UnattendedFailureKeys.class, UnattendedCheckDirKeys.class })
public class UnattendedCheckProfileDirProcessor extends ProcessorWithFatalErrorHandling {

	public SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// The finally block closes the monitor task on every path, including when a setting
		// exception is thrown.
		monitor.beginTask("Configuring profile directory", 1);
		try {
			IUnattendedSettingsContext settings = getContextProvider().getContext(IUnattendedSettingsContext.class);
			String profileDir = settings.getSetting("directory.profile");
			// Only null counts as missing; an empty string is left to the directory validation.
			if (profileDir == null) {
				throw new UnattendedMissingSettingException("directory.profile",
						"The profile installation directory must be specified for new installations into a shared directory structure");
			}

			File installDir = new File(profileDir);
			String errorMessage = UnattendedCheckBaseDirProcessor.validateDirectory(getContextProvider()
					.getContext(IConfigurationContext.class), installDir);
			if (errorMessage != null) {
				throw new UnattendedInvalidSettingException("directory.profile", errorMessage);
			}

			File sharedCommonDirectory = getContextProvider().getContext(ICommonDirectoriesContext.class)
					.getCommonDirectory();
			IProfileInstallDirectoriesContext context = getContextProvider().getContext(
					IProfileInstallDirectoriesContext.class);
			// The cache directory is set to the common directory itself.
			context.setCacheDirectory(sharedCommonDirectory);
			// The coexistence argument comes from isCoexistenceEnabled; the last argument is fixed
			// at false.
			context.setProfileDirectory(new File(settings.getSetting("directory.profile")),
					isCoexistenceEnabled(), false);
		} finally {
			monitor.done();
		}

		return SequenceResult.createNext();
	}

	// Reads the optional COEXISTENCE_ENABLED key and defaults to true when it is unset, so
	// coexistence stays on unless the configuration turns it off explicitly.
	private boolean isCoexistenceEnabled() {
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		Boolean enabled = configuration.get(UnattendedCheckProfileDirKeys.COEXISTENCE_ENABLED);
		if( enabled != null ) return enabled;
		return true;
	}

	protected boolean describeError(IStatus failure, IUnexpectedErrorContext errorContext) {
		Throwable cause = failure.getException();

		if (cause instanceof UnattendedMissingSettingException) {
			errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
					UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION));
			return true;
		}

		if (cause instanceof UnattendedInvalidSettingException) {
			errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
					UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION));
			return true;
		}

		// Fallback for any other cause, so this method never returns false.
		errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
				UnattendedCheckProfileDirKeys.ERROR_DESCRIPTION));
		return true;
	}

}
