/*
 * Points the common cache directory at the cache directory that P2Bridge finds in an existing
 * install space. This overrides the default cache location that PrepareClientSystemProcessor sets
 * to the common directory. When no existing cache directory is found, the context is left
 * unchanged. An exception is reported through fatal-error handling, using the configured error
 * description.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.p2.P2Bridge;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This processor should be run on existing offline install space to make sure
 * cache directory is updated according to current filesystem layout.
 * 
 */
@ContextConsumer({ ICommonDirectoriesContext.class,
		IConfigurationContext.class })
@ConfigurationConsumer(UpdateDirectoriesForExistingInstallKeys.class)
public class UpdateDirectoriesForExistingInstallProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor mon)
			throws Exception {
		File existingCacheDirectory = P2Bridge
				.getExistingCacheDirectory();
		// A null result means no existing cache was found, and the current cache setting is kept.
		if(existingCacheDirectory != null) {
		ICommonDirectoriesContext commonContext = getContextProvider()
				.getContext(ICommonDirectoriesContext.class);
		commonContext.setCommonCacheDirectory(existingCacheDirectory);
		}
		return SequenceResult.createNext();
	}

	// The description text comes from UpdateDirectoriesForExistingInstallKeys.ERROR_DESCRIPTION in
	// the configuration context.
	@Override
	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext
				.get(UpdateDirectoriesForExistingInstallKeys.ERROR_DESCRIPTION));
		return true;
	}

}
