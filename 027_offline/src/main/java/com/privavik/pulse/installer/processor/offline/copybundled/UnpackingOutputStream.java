package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse2.common.util.NoCloseInputStream;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A specialized version of the PipedOutputStream that unpacks Pack200 data
 * written into it.
 * 
 * The data written into this stream is made available through a pipe to a
 * background job, which gunzips and unpacks it into a temporary jar and then
 * copies the entries of that jar to the raw output stream.
 * 
 * When the stream is closed, it waits for the unpacking to complete and
 * reports its final status. This means that it is possible to have failures
 * associated with an unpacking that are reported up to the container on a
 * <code>close</code> operation.
 */
public class UnpackingOutputStream extends PipedOutputStream {
	private final PipedInputStream pipeIn;

	private final OutputStream rawOut;

	private final boolean[] parentMutex = new boolean[1];

	private volatile Throwable pipeException;

	private volatile boolean parentThreadDone = false;

	private final UnpackJob unpackJob;

	public UnpackingOutputStream(OutputStream _rawOut) throws IOException {
		// The writer blocks once 65536 unread bytes fill the pipe, until the job reads them.
		pipeIn = new PipedInputStream(this, 65536);
		rawOut = _rawOut;
		unpackJob = new UnpackJob();
		// Scheduled immediately; the job waits on pipeIn until data arrives.
		unpackJob.schedule();
	}

	public void write(int b) throws IOException {
		// Once the background job has failed, the pipe is closed and every further write throws
		// with the job's failure as its cause.
		if (pipeException != null) {
			try {
				super.close();
			} catch (Exception e) {
			}
			if (pipeException != null) {
				IOException renderedIOEx = new IOException(
						"Exception occurred unpacking content");
				renderedIOEx.initCause(pipeException);
				throw renderedIOEx;
			}
		}

		super.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (pipeException != null) {
			try {
				super.close();
			} catch (Exception e) {
			}
			if (pipeException != null) {
				IOException renderedIOEx = new IOException(
						"Exception occurred unpacking content");
				renderedIOEx.initCause(pipeException);
				throw renderedIOEx;
			}
		}

		super.write(b, off, len);
	}

	public void close() throws IOException {
		// Tells the job's drain loop that it may stop.
		parentThreadDone = true;

		// we need to wait for the other thread to be done, unless an error
		// occurred
		long maxTimeAllottedForWait = System.currentTimeMillis() + 5 * 60 * 1000;
		// Waits, polling every second, until the job signals completion or records an error. After
		// 5 minutes a timeout error is recorded, which ends the loop. Interrupts are ignored.
		synchronized (parentMutex) {
			while (!parentMutex[0] && pipeException == null) {
				if (System.currentTimeMillis() > maxTimeAllottedForWait) {
					// break out because we are done
					pipeException = new IllegalStateException(
							"Missed notification for finalization of unpacking process; giving up after 5 minutes");
					pipeException.fillInStackTrace();
				}
				try {
					parentMutex.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		// and we compute whether we had an error only at the very end
		IOException superCloseException = null;
		try {
			super.close();
		} catch (IOException e) {
			superCloseException = e;
		}

		// An unpacking error takes precedence over an error from closing the pipe.
		if (pipeException != null) {
			IOException renderedIOEx = new IOException(
					"Exception occurred unpacking content");
			renderedIOEx.initCause(pipeException);
			throw renderedIOEx;
		} else if (superCloseException != null)
			throw superCloseException;
	}

	/**
	 * A job whose purpose is to execute the unpacking task in the background.
	 */
	private final class UnpackJob extends Job {
		public UnpackJob() {
			super("unpack");
			// System jobs are hidden from the progress UI.
			this.setSystem(true);
		}

		protected IStatus run(IProgressMonitor monitor) {
			try {
				// create a temporary file to store the results of the Pack200
				// unpacking process
				File tmpUnpackingFile = File.createTempFile("unpackwork",
						".jar");

				try {
					// unpack the bits into the base jar form
					JarOutputStream tmpUnpackingOut = new JarOutputStream(
							new BufferedOutputStream(new FileOutputStream(
									tmpUnpackingFile), 65536));
					try {
						Pack200.Unpacker unpacker = Pack200.newUnpacker();
						// NoCloseInputStream keeps the unpacker from closing pipeIn, which the
						// drain loop still reads afterwards.
						unpacker.unpack(new GZIPInputStream(
								new NoCloseInputStream(pipeIn), 8192),
								tmpUnpackingOut);
					} finally {
						tmpUnpackingOut.close();
					}

					// open the unpacked jar
					byte[] readBuffer = new byte[65536];
					// Pack200 produces a whole jar, so it is re-read from the temp file to copy
					// its entries out one by one.
					JarFile tmpUnpackingIn = new JarFile(tmpUnpackingFile);
					try {
						// Copying through another InlineUnpackingJarOutputStream also unpacks any
						// .pack.gz entries nested in this jar.
						JarOutputStream unpackingOut = new InlineUnpackingJarOutputStream(
								rawOut);
						try {
							Enumeration<?> jeEnum = tmpUnpackingIn.entries();
							for (JarEntry nextEntry = jeEnum
									.hasMoreElements() ? (JarEntry) jeEnum
									.nextElement() : null; nextEntry != null; nextEntry = jeEnum
									.hasMoreElements() ? (JarEntry) jeEnum
									.nextElement() : null) {
								InputStream je = new BufferedInputStream(
										tmpUnpackingIn.getInputStream(nextEntry));
								// Only the name and time are carried over; sizes and CRC are
								// recomputed on write.
								JarEntry destEntry = new JarEntry(nextEntry
										.getName());
								destEntry.setTime(nextEntry.getTime());
								unpackingOut.putNextEntry(destEntry);
								StreamServices.copy(je, unpackingOut,
										readBuffer);
								unpackingOut.closeEntry();
								je.close();
							}
						} finally {
							unpackingOut.close();
						}
					} finally {
						tmpUnpackingIn.close();
					}
				} finally {
					// remove the temporary file
					tmpUnpackingFile.delete();
				}
			} catch (Throwable t) {
				// Any failure is handed to the writer thread instead of being reported in the job
				// status.
				pipeException = t;
			} finally {
				// Always signaled, including after a failure, so close does not have to wait for
				// its timeout.
				synchronized (parentMutex) {
					parentMutex[0] = true;
					parentMutex.notifyAll();
				}
			}

			/* if the parent thread is not done, suck the pipe */
			while (!parentThreadDone) {
				try {
					byte[] bitbucket = new byte[1024];
					// After the job stops consuming, pipe data is read and discarded so the writer
					// never blocks on a full buffer. This ends at end of stream or once close has
					// been called, and read errors are retried.
					while (pipeIn.read(bitbucket) >= 0)
						;
					break;
				} catch (Exception e) {
				}
			}

			// Always returns OK; failures reach the writer only through pipeException.
			return Status.OK_STATUS;
		}
	}
}
