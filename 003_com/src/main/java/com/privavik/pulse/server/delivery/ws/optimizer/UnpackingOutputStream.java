/*
 * Accepts a gzip-compressed Pack200 stream from the caller and feeds it through an internal pipe
 * to a background Eclipse job. The job unpacks the stream into a temporary jar, then copies each
 * entry of that jar into an InlineUnpackingJarOutputStream that wraps the raw output. The writing
 * thread and the job share pipeException, parentMutex and parentThreadDone: the job records any
 * failure, signals completion through parentMutex, and then drains leftover pipe input until close
 * sets parentThreadDone. Callers write all data and must then call close, which blocks until the
 * job has signalled and rethrows any unpack failure as an IOException.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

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

public class UnpackingOutputStream extends PipedOutputStream {

	private final PipedInputStream pipeIn;

	private final OutputStream rawOut;

	private final UnpackJob unpackJob;
	
	/**
	 * Holds the job's failure, or the timeout set by close; volatile so the writing thread sees it
	 * without locking, and once it is set every write and close throws an IOException caused by
	 * it.
	 */
	private volatile Throwable pipeException;
	
	/**
	 * Single-element array used both as the monitor and as the job-finished flag; element 0
	 * becomes true only in the job's finally block.
	 */
	private final boolean[] parentMutex = new boolean[1];
	
	/**
	 * Set by close so the job's drain loop stops retrying after read errors.
	 */
	private volatile boolean parentThreadDone = false;

	private UnpackRecursionFlag recursionFlag;
	
	public UnpackingOutputStream(OutputStream rawOut, UnpackRecursionFlag recursionFlag) throws IOException {
		this.recursionFlag = recursionFlag;
		// The pipe is connected with a 65536-byte buffer before the job is scheduled, because the
		// job starts reading pipeIn as soon as it runs.
		this.pipeIn = new PipedInputStream(this, 65536);
		this.rawOut = rawOut;
		this.unpackJob = new UnpackJob();
		unpackJob.schedule();
	}

	@Override
	public void write(final int b) throws IOException {
		// Fails fast once the job has failed, so the caller does not keep filling a pipe no one
		// consumes; the pipe is closed first and any error from that close is ignored.
		if (pipeException != null) {
			try {
				super.close();
			} catch (Exception e) {
			}
			if (pipeException != null) {
				final IOException e = new IOException("Exception occurred unpacking content");
				e.initCause(pipeException);
				throw e;
			}
		}
		super.write(b);
	}

	@Override
	public void write(final byte[] bytes, final int off, final int len) throws IOException {
		if (pipeException != null) {
			try {
				super.close();
			} catch (Exception e) {
			}
			if (pipeException != null) {
				final IOException e = new IOException("Exception occurred unpacking content");
				e.initCause(pipeException);
				throw e;
			}
		}
		super.write(bytes, off, len);
	}

	@Override
	public void close() throws IOException {
		IOException e = null;
		parentThreadDone = true;
		// The deadline is now plus 5 * 60 * 1000 = 300,000 ms. Each wait lasts at most one second,
		// so a missed notifyAll delays close by no more than a second. Once the deadline passes,
		// the loop ends by setting pipeException.
		final long l = System.currentTimeMillis() + 5 * 60 * 1000;
		synchronized (parentMutex) {
			while (!parentMutex[0] && pipeException == null) {
				if (System.currentTimeMillis() > l) {
					pipeException = new IllegalStateException("Missed notification for finalization of unpacking process; giving up after 5 minutes");
					pipeException.fillInStackTrace();
				}
				try {
					parentMutex.wait(1000);
				} catch (InterruptedException e1) {
				}
			}
		}
		// The pipe is closed only after the job has signalled. A failure recorded by the job takes
		// precedence over an IOException from this close.
		try {
			super.close();
		} catch (IOException e1) {
			e = e1;
		}
		if (pipeException != null) {
			final IOException e1 = new IOException("Exception occurred unpacking content");
			e1.initCause(pipeException);
			throw e1;
		}
		if (e != null) {
			throw e;
		}
	}

	private final class UnpackJob extends Job {

		public UnpackJob() {
			super("unpack");
			setSystem(true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.core.internal.jobs.InternalJob#run(org.eclipse.core.runtime
		 * .IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// Pack200 unpacking writes a whole jar stream, so it goes to a temp file that is
				// re-read entry by entry with JarFile and deleted in the outer finally.
				final File unpackfile = File.createTempFile("unpackwork", ".jar");
				try {
					final JarOutputStream unpackOS = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(
							unpackfile), 65536));
					try {
						Pack200.newUnpacker().unpack(
								new GZIPInputStream(new NoCloseInputStream(pipeIn), 8192),
								unpackOS);
					} finally {
						// Closing here completes the temp jar before JarFile opens it below.
						unpackOS.close();
					}
					final byte[] buffer = new byte[65536];
					final JarFile unpackedFile = new JarFile(unpackfile);
					try {
						final JarOutputStream unpackedOut = new InlineUnpackingJarOutputStream(rawOut, recursionFlag);
						try {
							final Enumeration<JarEntry> e = unpackedFile.entries();
							JarEntry entry = e.nextElement();
							while (entry != null) {
								final InputStream in = new BufferedInputStream(unpackedFile.getInputStream(entry));
								// A fresh entry copies only the name and the time, so sizes, CRC
								// and compression settings from the temp jar are not carried over.
								JarEntry neu = new JarEntry(entry.getName());
								neu.setTime(entry.getTime());
								unpackedOut.putNextEntry(neu);
								StreamServices.copy(in, unpackedOut, buffer);
								unpackedOut.closeEntry();
								in.close();
								entry = e.hasMoreElements() ? e.nextElement() : null;
							}
						} finally {
							unpackedOut.close();
						}
					} finally {
						unpackedFile.close();
					}
				} finally {
					unpackfile.delete();
				}
			} catch (Throwable t) {
				// Catching Throwable also records Errors, so close reports them instead of waiting
				// for a signal.
				pipeException = t;
			} finally {
				// Signalling in finally releases close on both success and failure.
				synchronized (parentMutex) {
					parentMutex[0] = true;
					parentMutex.notifyAll();
				}
			}
			// suck the rest of the pipe
			while (!parentThreadDone) {
				try {
					final byte[] buffer = new byte[1024];
					while (pipeIn.read(buffer) >= 0) {
						
					}
					break;
				} catch (Exception e) {
					// no one is reading the pipe anymore -- that's normal
				}
			}
			return Status.OK_STATUS;
		}

	}

}
