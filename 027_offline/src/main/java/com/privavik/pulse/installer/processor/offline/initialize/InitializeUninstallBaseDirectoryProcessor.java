/*
 * Sets the base directory from a system property override when one is present. Otherwise it reads
 * a locator file in the user's home directory whose first line names the directory. The locator
 * file name comes from the installer instance's runtime settings. The result goes into the base
 * directory context, and the progress monitor gets one unit of work and is closed on every path.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.OSServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer( { IConfigurationContext.class, IInstallerInstanceContext.class })
@ContextProvider(IBaseDirectoryContext.class)
@ConfigurationConsumer(InitializeUninstallBaseDirectoryKeys.class)
public class InitializeUninstallBaseDirectoryProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 1;
	}

	@Override
	protected SequenceResult runWithErrorHandling(
			IProgressMonitor progressMonitor) throws Exception {
		progressMonitor.beginTask("Initializing paths", 1);
		try {
			File baseDir = null;
			
			// The override is used as given, with no check that the directory exists, and the
			// locator file is then never read.
			String overridenBaseDirLocation = System.getProperty("com.privavik.pulse.client.basedir.location.override");
			if(overridenBaseDirLocation != null)
			{
				baseDir = new File(overridenBaseDirLocation);
			} else {
				try
				{
					// A missing or empty locator file yields null, which is stored as the base
					// directory without any check.
					baseDir = getLocatorDirectory();
				}catch(IOException e)
				{
					// Read failures are logged at INFO and rethrown, so the run fails instead of
					// continuing without a directory.
					InstallLog.install().log(Level.INFO, "Could not locate an existing locator", e);
					throw e;
				}
	            
	        }
			
			IBaseDirectoryContext baseDirectoryContext = getDirectoryContext();
			baseDirectoryContext.setBaseDirectory(baseDir);
			progressMonitor.worked(1);
		}finally
		{
			// Runs on success and on any exception, so the monitor is always finished.
			progressMonitor.done();
		}
		return SequenceResult.createNext();
	}
	
	// Returns null when the locator file is absent or empty. Otherwise returns the file's first line,
	// decoded as UTF-8 and trimmed.
	private File getLocatorDirectory() throws IOException {
		File locator = getLocatorFile();

		File baseDirectory = null;
		if (locator.exists()) {
			FileInputStream fis = new FileInputStream(locator);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis,
					"UTF-8"));
			try {
				String content = br.readLine();
				if (content != null) {
					baseDirectory = new File(content.trim());
				}
			} finally {
				// Closing the reader also closes the underlying FileInputStream.
				br.close();
			}
		}

		return baseDirectory;
	}

	private File getLocatorFile() {
		// The locator sits directly in the user home directory, under the name held in the runtime
		// settings' locator value.
		return new File(OSServices.getUserHome(), getLocatorName());
	}
	
	private String getLocatorName() {
		return getRuntimeSettings().getLocator().getValue();
	}
	
	private MRuntimeSettings getRuntimeSettings() {
		IInstallerInstanceContext context = getContextProvider().getContext(
				IInstallerInstanceContext.class);
		if (context == null) {
			return null;
		}
		return context.getInstallerInstance().getRuntimeSettings();
	}

	private IBaseDirectoryContext getDirectoryContext() {
		return getContextProvider().getContext(
				IBaseDirectoryContext.class);
	}

	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorContext) {
		// Every failure gets the same configured text, and true is returned whatever the status.
		errorContext
				.setSimpleErrorDescription(getContextProvider().getContext(
						IConfigurationContext.class).get(InitializeUninstallBaseDirectoryKeys.ERROR_DESCRIPTION));
		return true;
	}

}
