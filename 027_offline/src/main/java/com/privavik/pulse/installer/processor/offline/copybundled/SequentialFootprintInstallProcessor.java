package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.common.util.NoCloseInputStream;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Superclass for an installer that unpacks the contents of a provided footprint
 * installation into the user's selected directories.
 * 
 */
@ContextConsumer( { IInstallerDataSourceContext.class })
public abstract class SequentialFootprintInstallProcessor extends
		ProcessorWithFatalErrorHandling {

	// file may be null, in which case the message names only the entry.
	public static class EntryExtractionException extends IOException {
		private static final long serialVersionUID = 645381745564903997L;

		private final File file;

		private final String entryName;

		public EntryExtractionException(File file, String entryName,
				IOException cause) {
			this.file = file;
			this.entryName = entryName;
			initCause(cause);
		}

		public File getFile() {
			return file;
		}

		public String getEntryName() {
			return entryName;
		}

		@Override
		public String getMessage() {
			if (file != null)
				return "Could not extract [" + entryName + "] to ["
						+ file.getAbsolutePath() + "]";
			else
				return "Could not extract [" + entryName + "]";
		}
	}

	@SuppressWarnings("boxing")
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IInstallerDataSourceContext installDataContext = getContextProvider()
				.getContext(IInstallerDataSourceContext.class);

		NamedInputStream namedInputStream = installDataContext.getArtifactsBin();
		// Total work is the archive length in KiB, for example 10 MiB gives 10240 units. This
		// matches the 1024-byte steps of ProgressReportingInputStream.
		monitor.beginTask("", (int) (namedInputStream.getLength() / 1024l));

		try {
			ZipInputStream zipInput = new ZipInputStream(namedInputStream);
			ZipEntry entry = null;
			// One wrapper is shared by all entries. ZipInputStream reads stop at each entry's end,
			// and NoCloseInputStream keeps a handler's close from closing the archive stream.
			ProgressReportingInputStream reportInput = new ProgressReportingInputStream(
					new NoCloseInputStream(zipInput), monitor, 1);
			while ((entry = zipInput.getNextEntry()) != null) {
				handleFootprintContents(entry, reportInput);
				// Skips any bytes a handler left unread, such as the content of skipped entries.
				zipInput.closeEntry();
			}
		} finally {
			// done runs even when an entry fails, and the failure still propagates.
			monitor.done();
		}

		return SequenceResult.createNext();
	}

	/**
	 * Get the location (in the local filesystem) that the zip entry should be
	 * unpacked into. If this method returns <code>null</code>, the entry will
	 * be passed to the <code>handleSkippedEntry</code> method and not
	 * extracted.
	 * 
	 * @param entry
	 *            the entry that would be processed and extracted
	 * @return the location that the entry should be unpacked into; or
	 *         <code>null</code> to skip processing of the entry.
	 */
	protected abstract File getDestination(ZipEntry entry);

	/**
	 * Processes the contents of a given footprint entry and unpacks into the
	 * definitive location, as prescribed by the user.
	 * 
	 * @param zipInput
	 *            the input stream for the installation archive
	 * @param ze
	 *            the zip entry being unpacked
	 * @throws EntryExtractionException
	 *             if the given entry could not be extracted
	 */
	protected void handleFootprintContents(ZipEntry ze, InputStream zipInput)
			throws EntryExtractionException {
		// A null destination sends the entry to handleSkippedEntry instead of extracting it.
		File copyDest = getDestination(ze);
		String zipEntryName = ze.getName();

		if (copyDest == null) {
			handleSkippedEntry(ze, zipInput);
		} else {
			InstallLog.io().info(
					"Copying [" + zipEntryName + "] into ["
							+ copyDest.getAbsolutePath() + "]");
			extractEntry(ze, zipInput, copyDest);
		}
	}

	/**
	 * Process a skipped entry. By default this only logs a warning, but
	 * subclasses can provide any specialized logic they desire.
	 * 
	 * @param ze
	 *            the zip entry being skipped
	 * @param zipInput
	 *            the stream to read the entry contents from. This stream
	 *            automatically scopes itself on the given entry.
	 */
	protected void handleSkippedEntry(ZipEntry ze, InputStream zipInput)
			throws EntryExtractionException {
		InstallLog
				.io()
				.warning(
						"Skipping [" + ze.getName() + "] as dictated by ["
								+ getClass().getName() + "]");
	}

	private void extractEntry(ZipEntry ze, InputStream zipInput, File copyDest)
			throws EntryExtractionException {
		if (ze.isDirectory()) {
			copyDest.mkdirs();
			// The result of mkdirs is not checked; isDirectory decides, so an already existing
			// directory passes.
			if (!copyDest.isDirectory())
				throw new EntryExtractionException(copyDest, ze.getName(),
						new IOException("Could not create directory "
								+ copyDest.getAbsolutePath()));
		} else {
			File destParent = copyDest.getParentFile();
			if (!destParent.exists()) {
				destParent.mkdirs();
			}
			if (!destParent.isDirectory()) {
				throw new EntryExtractionException(destParent, ze.getName(),
						new IOException("Could not create directory "
								+ destParent.getAbsolutePath()));
			}
			try {
				OutputStream copyOutput = new BufferedOutputStream(
						new FileOutputStream(copyDest));
				try {
					StreamServices.copy(zipInput, copyOutput);
				} finally {
					copyOutput.close();
				}
				// Set after the stream is closed, because writing would update the modification
				// time.
				copyDest.setLastModified(ze.getTime());

				// Applies only on non-Windows platforms, and only to files whose parent path ends
				// in server/jre/bin.
				if (copyDest.getParent().endsWith("server/jre/bin")
						&& !"win32".equals(Platform.getOS())) {
					// Ensure files in these directories are executable
					Process chmod = Runtime.getRuntime().exec(
							new String[] { "/bin/chmod", "a+x",
									copyDest.getAbsolutePath() });
					try {
						chmod.getOutputStream().close();
						chmod.waitFor();
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					} finally {
						chmod.getInputStream().close();
						chmod.getErrorStream().close();
					}
				}
			} catch (IOException e) {
				// Any I/O failure is rethrown with the destination and the entry name.
				throw new EntryExtractionException(copyDest, ze.getName(), e);
			}
		}
	}
}
