/*
 * Writes a plain-text result report for an unattended run to the absolute path given by the
 * result.file setting. run reads the setting from the unattended-settings context, rejects
 * relative paths and directories with a log entry, creates missing parent folders, and then
 * rewrites the file from scratch. The report combines localized labels from the configuration
 * context, the result code and message, each non-empty error message from the unexpected-error
 * context, and the install log's path. Every outcome, including a failed write, returns
 * SequenceResult.createNext, so a reporting problem is only logged.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Creates a result file, if the file name is specified in the properties file.
 */
@ContextConsumer({IConfigurationContext.class, IUnattendedSettingsContext.class, IUnexpectedErrorContext.class})
@ConfigurationConsumer(UnattendedReportResultKeys.class)
public class UnattendedReportResultProcessor extends Processor {

	public SequenceResult run(IProgressMonitor monitor) {
		IUnattendedSettingsContext unattendedCtx = getContextProvider()
				.getContext(IUnattendedSettingsContext.class);
		String resultFile = unattendedCtx
				.getSetting("result.file"); //$NON-NLS-1$
		// An absent or empty setting is not treated as an error; reporting is skipped with a
		// warning.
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
			// Make sure that all the parent directories get created
			if (!result.getParentFile().exists()) {
				result.getParentFile().mkdirs();
			}
			IConfigurationContext configCtx = getContextProvider()
					.getContext(IConfigurationContext.class);
			Integer resultCode = configCtx
					.get(UnattendedReportResultKeys.UNATTENDED_RESULT_CODE);
			String resultMessage = configCtx
					.get(UnattendedReportResultKeys.UNATTENDED_RESULT_MESSAGE);

			InstallLog.sequence().log(
					Level.INFO,
					"Result [{0}]: {1}", new Object[] { resultCode, //$NON-NLS-1$
							resultMessage });
			// PrintWriter does not throw on write errors, so this catch mainly sees failures while
			// opening the file, such as a missing permission.
			try {
				// Append false truncates any earlier file; UnattendedErrorReportResultProcessor
				// relies on this step running before its own append.
				FileWriter fw = new FileWriter(result, /* append */false);
				PrintWriter pw = new PrintWriter(fw);

				try {
					// The layout is the title, a dashed line, the message and a blank line, then
					// "<code label> <code>" and "<description label> <message>" on two lines. For
					// example, with a label Code and result 0, that line reads "Code 0".
					pw
							.println(configCtx
									.get(UnattendedReportResultKeys.TITLE));
					pw.println("------------------------------------");
					pw.println(configCtx
							.get(UnattendedReportResultKeys.MESSAGE));
					pw.println();
					pw
							.print(configCtx
									.get(UnattendedReportResultKeys.CODE));
					pw.print(" "); //$NON-NLS-1$
					pw.println(resultCode);
					pw.print(configCtx
							.get(UnattendedReportResultKeys.DESCRIPTION));
					pw.print(" "); //$NON-NLS-1$
					pw.println(resultMessage);

					IUnexpectedErrorContext errorCtx = getContextProvider()
							.getContext(IUnexpectedErrorContext.class);

					List<IStatus> errors = errorCtx.getErrors();

					if (errors != null && !errors.isEmpty()) {
						pw.println();
						pw
								.println(configCtx
										.get(UnattendedReportResultKeys.ERROR));
						// Errors with null or empty messages are skipped, so two errors where one
						// has an empty message produce a single line under the error label.
						for (IStatus error : errors) {
							String message = error.getMessage();
							if (message != null && message.length() != 0) {
								pw.println(message);
							}
						}
					}
					
					// The closing section gives the log location label followed by the install
					// log's absolute path.
					pw.println("------------------------------------");
					pw
							.println(configCtx
									.get(UnattendedReportResultKeys.UNATTENDED_LOG_LOCATION));
					pw.println(InstallLog.getLocationAndFlush().getAbsolutePath());
				} finally {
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
