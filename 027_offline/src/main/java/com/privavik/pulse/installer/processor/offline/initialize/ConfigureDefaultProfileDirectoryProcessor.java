/*
 * Chooses a profile install directory under the base directory whose name is not yet taken, and
 * stores it in the profile install directories context together with the common directory as the
 * cache directory. The name comes from configuration or, if none is configured, from the blueprint
 * title. On macOS with coexistence enabled, the free-name check probes for a ".app" bundle, yet
 * the directory recorded has no suffix. The coexistence flag is read from configuration and
 * defaults to true.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({ IBaseDirectoryContext.class,
		ICommonDirectoriesContext.class, IBlueprintTitleContext.class,
		IConfigurationContext.class, })
@ContextProvider(IProfileInstallDirectoriesContext.class)
@ConfigurationConsumer(ConfigureDefaultProfileDirectoryKeys.class)
public class ConfigureDefaultProfileDirectoryProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 1;
	}

	@Override
	public SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		monitor.beginTask("Configuring default profile directory", 1);
		try {
			IBaseDirectoryContext baseDirContext = getContextProvider()
					.getContext(IBaseDirectoryContext.class);
			File commonDirectory = getContextProvider().getContext(
					ICommonDirectoriesContext.class).getCommonDirectory();
			IProfileInstallDirectoriesContext profileInstallDirectoriesContext = getContextProvider()
					.getContext(IProfileInstallDirectoriesContext.class);
			// The cache directory is set before the name is resolved, so it is already recorded if
			// a later step throws.
			profileInstallDirectoriesContext
					.setCacheDirectory(commonDirectory);
			String installDirectoryName = getContextProvider().getContext(
					IConfigurationContext.class).get(
					ConfigureDefaultProfileDirectoryKeys.INSTALL_DIRECTORY_NAME);
			// A configured name takes precedence over the blueprint title.
			if (installDirectoryName == null) {
				installDirectoryName = getContextProvider().getContext(
						IBlueprintTitleContext.class).getBlueprintTitle();
			}
			String baseSuffix = "";
			// The suffix is used only when testing for existing entries; the directory passed to
			// setProfileDirectory below is built from fname alone.
			if ("macosx".equals(Platform.getOS()) && isCoexistenceEnabled()) {
				baseSuffix = ".app";
			}

			String fname = installDirectoryName;
			int count = 0;
			File baseDirectory = baseDirContext.getBaseDirectory();
			File f = new File(baseDirectory, fname + baseSuffix);
			// Appends -1, -2 and so on until the name is free. For example, if "Foo.app" and
			// "Foo-1.app" exist, fname ends as "Foo-2". The loop has no upper bound.
			while (f.exists()) {
				count++;
				fname = installDirectoryName + "-" + count;
				f = new File(baseDirectory, fname + baseSuffix);
			}
			profileInstallDirectoriesContext.setProfileDirectory(new File(
					baseDirectory, fname), isCoexistenceEnabled(), false);
		} finally {
			// Progress is closed in the finally block even when an exception propagates.
			monitor.done();
		}
		return SequenceResult.createNext();
	}

	// A missing (null) configuration value counts as enabled.
	private boolean isCoexistenceEnabled() {
		Boolean coex = getContextProvider()
				.getContext(IConfigurationContext.class).get(
						ConfigureDefaultProfileDirectoryKeys.COEXISTENCE_ENABLED);
		if (coex != null)
			return coex.booleanValue();
		else
			return true;
	}

	@Override
	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext unexpectedErrorContext) {
		unexpectedErrorContext
				.setSimpleErrorDescription(getContextProvider()
						.getContext(IConfigurationContext.class)
						.get(ConfigureDefaultProfileDirectoryKeys.ERROR_DESCRIPTION));
		return true;
	}

}
