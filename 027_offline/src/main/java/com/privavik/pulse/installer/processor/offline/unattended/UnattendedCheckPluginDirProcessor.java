/*
 * Validates the unattended setting "eclipse.target.for.plugin.install" and, when it names an
 * existing absolute directory, stores it as both the standalone Eclipse directory and the
 * user-selected path. A missing setting raises UnattendedMissingSettingException, and a failed
 * check raises UnattendedInvalidSettingException carrying the localized message returned by
 * validateDirectory. describeError then maps either of these exception types to the matching
 * generic description from UnattendedFailureKeys.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({ IConfigurationContext.class, IUnattendedSettingsContext.class })
@ContextProvider({ IStandaloneEclipseDirectoryContext.class, IDirectorySelectionUndoCheckpointContext.class })
@ConfigurationConsumer({ UnattendedFailureKeys.class, UnattendedCheckDirKeys.class })
public class UnattendedCheckPluginDirProcessor extends ProcessorWithFatalErrorHandling {

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IUnattendedSettingsContext settings = getContextProvider().getContext(IUnattendedSettingsContext.class);
        String standaloneEclipseDirectory = settings.getSetting("eclipse.target.for.plugin.install");
        // Only null counts as missing here; an empty value passes and is then rejected by the
        // empty-path check in validateDirectory.
        if (standaloneEclipseDirectory == null) {
            throw new UnattendedMissingSettingException("eclipse.target.for.plugin.install", "The plugin installation directory must be specified to install as a plugin");
        }

        File installDir = new File(standaloneEclipseDirectory);
        // A non-null result is already the localized message text, not a key, so it is passed
        // straight into the exception.
        String errorMessage = validateDirectory(getContextProvider().getContext(IConfigurationContext.class), installDir);

        if (errorMessage != null) {
            throw new UnattendedInvalidSettingException("eclipse.target.for.plugin.install", errorMessage);
        }

        // Both values get the same File, and only after validation has passed, so the context
        // never receives a rejected path.
        IStandaloneEclipseDirectoryContext context = getContextProvider().getContext(IStandaloneEclipseDirectoryContext.class);
        context.setStandaloneEclipseDirectory(installDir);
        context.setStandaloneUserSelectedPath(installDir);

        return SequenceResult.createNext();
    }

    // Runs the checks in a fixed order and returns the message for the first one that fails, or
    // null when all pass. The order matters: on Windows any path of at most three characters is
    // rejected as a root before the absolute check, so "C:\" (length 3) and even a relative "abc"
    // get the root message. An existing plain file is reported before relativity is checked. The
    // last branch is reached only by an absolute path that does not exist, because an existing
    // non-directory was caught earlier.
    public static String validateDirectory(IConfigurationContext configurationContext, File installLocation) {
        String errorMessage = null;
        if (installLocation.getPath().length() == 0) {
            errorMessage = configurationContext.get(UnattendedCheckDirKeys.ERROR_LOCATION_MISSING);
        } else if (Platform.OS_WIN32.equals(Platform.getOS()) && installLocation.getPath().length() <= 3) { // make sure we
                                                                                                             // are better
                                                                                                             // than
                                                                                                             // accepting
                                                                                                             // c:\ (which
                                                                                                             // in fact is
                                                                                                             // a valid
                                                                                                             // directory)
            errorMessage = configurationContext.get(UnattendedCheckDirKeys.ERROR_LOCATION_ROOT);
        } else if (installLocation.exists() && !installLocation.isDirectory()) {
            errorMessage = configurationContext.get(UnattendedCheckDirKeys.ERROR_LOCATION_IS_FILE);
        } else if (!installLocation.isAbsolute()) {
            errorMessage = configurationContext.get(UnattendedCheckDirKeys.ERROR_LOCATION_NOT_ABSOLUTE);
        } else if (!installLocation.isDirectory()) {
            errorMessage = configurationContext.get(UnattendedCheckDirKeys.ERROR_LOCATION_NOT_VALID);
        }

        return errorMessage;
    }

    // Returns true after setting a description for either setting exception thrown by
    // runWithErrorHandling. Any other failure, such as a runtime error from a context lookup,
    // returns false without touching errorContext.
    protected boolean describeError(IStatus failure, IUnexpectedErrorContext errorContext) {
        Throwable cause = failure.getException();

        if (cause instanceof UnattendedMissingSettingException) {
            errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION));
            return true;
        }

        if (cause instanceof UnattendedInvalidSettingException) {
            errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION));
            return true;
        }

        return false;
    }

}
