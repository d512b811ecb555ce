/*
 * Computes MD5 digests of the installer's artifacts bin and bundled JRE streams and compares each
 * hex digest with an expected value held in a system property, then stores OK or ERROR in the
 * shared integrity check context. Subclasses call verifyIntegrity in one of two modes: as a
 * background prescan, which reads in small chunks and yields the thread, or in the foreground at
 * full speed. A prescan switches to the big buffer and stops yielding once another thread joins
 * and marks the check as blocking the install. Both streams are closed on every exit path, the JRE
 * first.
 */
package com.privavik.pulse.installer.processor.offline.integrity;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@ContextConsumer({ IInstallerDataSourceContext.class, IConfigurationContext.class })
@ConfigurationConsumer(ScanBundleIntegrityKeys.class)
public abstract class AbstractScanBundleIntegrityProcessor extends Processor {

	// Chunk size for the yielding prescan (128 KiB); the non-yielding mode uses the 1 MiB size
	// below.
	private static final int SMALL_BUFFER_SIZE = 128 * 1024;
	private static final int BIG_BUFFER_SIZE = 1024 * 1024;
	
	protected void verifyIntegrity(boolean prescan, IProgressMonitor monitor) throws NoSuchAlgorithmException, IOException {
		IInstallerDataSourceContext context = getContextProvider().getContext(
				IInstallerDataSourceContext.class);
		IIntegrityCheckContext integrityContext = getContextProvider().getContext(
				IIntegrityCheckContext.class);

		NamedInputStream artifactsBin = context.getArtifactsBin();
		try {
			NamedInputStream bundledJRE = context.getBundledJRE();
			try {
				long expectedReadOutputSize = 0L;
				if (artifactsBin != null)
					expectedReadOutputSize += artifactsBin.getLength();
				if (bundledJRE != null)
					expectedReadOutputSize += bundledJRE.getLength();
				// Progress units are tenths of a byte count: for streams of 1,000,000 and 500,000
				// bytes the task gets 150000 units, and each 128 KiB read reports 13107 of them.
				monitor.beginTask("", (int) (expectedReadOutputSize / 10));
				boolean yielding = prescan;
				int bufferSize = yielding ? SMALL_BUFFER_SIZE : BIG_BUFFER_SIZE;
				try {
					byte[] buffer = new byte[bufferSize];
					int read;
					boolean problem = false;
					// calculate digest for the artifacts bin file
					if (artifactsBin != null) {
						MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
						while ((read = artifactsBin.read(buffer)) >= 0) {
							md.update(buffer, 0, read);
							if (monitor.isCanceled()) {
								integrityContext.setResult(Status.CANCEL_STATUS);
								monitor.done();
								return;
							} else {
								monitor.worked(read / 10);
								if (yielding)
									Thread.yield();
								// Once a foreground step has joined and is waiting, the remaining
								// bytes are read with a 1 MiB buffer and without yielding, so the
								// waiter is released sooner; the switch happens at most once
								// because yielding then stays false.
								if ( yielding && integrityContext.isBlockingInstall()) {
									yielding = false;
									buffer = new byte[BIG_BUFFER_SIZE];
								}
							}
						}
						String digestHex = BinarySignatureService.convertToHex(md.digest());
						String hex = System.getProperty("pulse.integrity.digest.artifacts"); //$NON-NLS-1$
						// An unset property gives null, which never equals the digest, so it
						// counts as a mismatch; the literal value bypass still logs the mismatch
						// but does not fail the check.
						if (!digestHex.equals(hex)) {
							InstallLog.sequence().log(
									Level.WARNING,
									"Expected artifact digest of {0} but detected {1}",
									new Object[] { hex, digestHex }); //$NON-NLS-1$
							if (!"bypass".equals(hex))
								problem = true;
						}
					}
					if (bundledJRE != null) {
						MessageDigest md = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
						while ((read = bundledJRE.read(buffer)) >= 0) {
							md.update(buffer, 0, read);
							if (monitor.isCanceled()) {
								getContextProvider().getContext(IIntegrityCheckContext.class)
										.setResult(Status.CANCEL_STATUS);
								return;
							} else {
								monitor.worked(read / 10);
								if (yielding)
									Thread.yield();
								if ( yielding && integrityContext.isBlockingInstall()) {
									yielding = false;
									buffer = new byte[BIG_BUFFER_SIZE];
								}
							}
						}						
						String digestHex = BinarySignatureService.convertToHex(md.digest());
						String hex = System.getProperty("pulse.integrity.digest.jre"); //$NON-NLS-1$
						if (!digestHex.equals(hex)) {
							InstallLog.sequence().log(Level.WARNING,
									"Expected JRE digest of {0} but detected {1}", new Object[] { hex, digestHex }); //$NON-NLS-1$
							if (!"bypass".equals(hex))
								problem = true;
						}
					}
					integrityContext = getContextProvider().getContext(
							IIntegrityCheckContext.class);
					// problem is set if either stream mismatched, so one bad stream fails the
					// whole check, while a stream the context does not supply is skipped and
					// cannot fail it.
					if (problem) {
						integrityContext.setResult(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
								"Integrity check failed while validating installer distribution.")); 
					} else {
						integrityContext.setResult(Status.OK_STATUS);
					}
				} finally {
					monitor.done();
				}
			} finally {
				if (bundledJRE != null)
					bundledJRE.close();
			}
		} finally {
			if (artifactsBin != null)
				artifactsBin.close();
		}
	}

	// Ignores the passed label and returns the configured progress text.
	public String getLabelForProgress(String label) {
		return getContextProvider().getContext(IConfigurationContext.class).get(ScanBundleIntegrityKeys.PROGRESS_LABEL);
	}

}
