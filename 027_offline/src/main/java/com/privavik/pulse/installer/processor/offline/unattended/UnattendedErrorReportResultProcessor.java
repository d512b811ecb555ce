/*
 * Extends the normal unattended result report with the support bundle location for runs that ended
 * in an error. run first lets the parent processor write the full report, which truncates the
 * file. It then reopens the same result.file in append mode and adds two lines: the localized
 * support-bundle label and the bundle's absolute path. The checks on result.file are repeated here
 * because the parent's return value is discarded and the parent only logs its own problems.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates a result file once an error occurred during the installation process
 */
@ContextConsumer(ISupportBundleContext.class)
public class UnattendedErrorReportResultProcessor 
		extends UnattendedReportResultProcessor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		//first generate the normal error result
		super.run(monitor);

		IUnattendedSettingsContext unattendedCtx = getContextProvider()
		.getContext(IUnattendedSettingsContext.class);
		String resultFile = unattendedCtx
				.getSetting("result.file"); //$NON-NLS-1$
		if (resultFile == null || resultFile.length() == 0) {
			InstallLog.sequence().warning(
					"result.file was not specified in the unattended file, no result file will be created."); //$NON-NLS-1$
			return SequenceResult.createNext();
		}

		File result = new File(resultFile);

		if (!result.isAbsolute()) {
			InstallLog.sequence().severe(
					"The result file location must be absolute"); //$NON-NLS-1$
		} else if (result.isDirectory()) {
			InstallLog.sequence().severe(
					"The result file location cannot be a directory"); //$NON-NLS-1$
		} else {
			IConfigurationContext configCtx = getContextProvider()
					.getContext(IConfigurationContext.class);

			try {
				// Append mode keeps the report the parent just wrote; the file is still opened,
				// and created if absent, when there is no support bundle and nothing is added.
				FileWriter fw = new FileWriter(result, /* append */true); 
				PrintWriter pw = new PrintWriter(fw);

				File supportBundle = getContextProvider().getContext(
						ISupportBundleContext.class).getSupportBundle();
					try {
						if ( supportBundle != null) {
							pw.println(configCtx
									.get(UnattendedReportResultKeys.UNATTENDED_SUPPORTBUNDLE_LOCATION));
								pw.println(supportBundle.getAbsolutePath());
						}
					}finally {
						if (pw != null) {
							pw.close();
						}
					}
			} catch (Exception ex) {
					InstallLog.sequence().log(Level.SEVERE,
						"Could not create result file", ex); //$NON-NLS-1$
			}
		}

		return SequenceResult.createNext();
	}
}
