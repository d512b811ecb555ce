/*
 * Fills the shared unattended-settings context from the container's response file, unless settings
 * are already present, so that later processors can read values such as result.file. The
 * properties are loaded and then copied with keys and values trimmed. When the parent class's
 * fatal-error handling reports a failure, describeError turns it into a localized simple
 * description. There is one description for a missing setting, one for an invalid setting, and a
 * general load-failure text for anything else.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Loads the unattended installation settings, if necessary
 */
@ContextConsumer(IConfigurationContext.class)
@ContextProvider(IUnattendedSettingsContext.class)
@ContainerConsumer(IContainer.class)
@ConfigurationConsumer({UnattendedLoadInputFileKeys.class, UnattendedFailureKeys.class})
public class UnattendedLoadInputFileProcessor extends
		ProcessorWithFatalErrorHandling {

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IUnattendedSettingsContext ctx = getContextProvider().getContext(
				IUnattendedSettingsContext.class);

		// A non-empty settings map is kept as is; only a null or empty one causes the file to be
		// read.
		if (ctx.getSettings() == null || ctx.getSettings().isEmpty()) {
			IContainer container = getContextProvider().getContainer(
					IContainer.class);

			// The stream is opened before the try, so a missing or unreadable response file throws
			// out of this method with no stream left to close.
			InputStream is = new BufferedInputStream(new FileInputStream(
					container.getUnattendedResponseFile()));

			try {
				SortedProperties props = new SortedProperties();
				props.load(is);
				
				// keys and values are stored without surrounding whitespace
				SortedProperties cleanedProps = new SortedProperties();
				// The casts assume String keys and values, as properties loading produces. A value
				// read as "/opt/app  " is stored as "/opt/app", and if two keys become equal after
				// trimming, the one iterated later wins.
				for (Map.Entry<Object,Object> entry : props.entrySet()) {
					cleanedProps.put(
							((String)entry.getKey()).trim(),
							((String)entry.getValue()).trim()
							);
				}
				
				ctx.setSettings(cleanedProps);
			} finally {
				is.close();
			}
		}

		return SequenceResult.createNext();
	}

	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext errorCtx) {
		Throwable ex = error.getException();
		// The error is matched by exception class only, and every path through this method returns
		// true.
		if (ex instanceof UnattendedMissingSettingException) {
			IConfigurationContext configCtx = getContextProvider().getContext(
					IConfigurationContext.class);
			errorCtx.setSimpleErrorDescription(configCtx
					.get(UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION));
			return true;
		} else if (ex instanceof UnattendedInvalidSettingException) {
			IConfigurationContext configCtx = getContextProvider().getContext(
					IConfigurationContext.class);
			errorCtx.setSimpleErrorDescription(configCtx
					.get(UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION));
			return true;
		}

		IConfigurationContext configCtx = getContextProvider().getContext(
				IConfigurationContext.class);

		errorCtx.setSimpleErrorDescription(configCtx
				.get(UnattendedLoadInputFileKeys.ERROR_DESCRIPTION));
		return true;
	}
}
