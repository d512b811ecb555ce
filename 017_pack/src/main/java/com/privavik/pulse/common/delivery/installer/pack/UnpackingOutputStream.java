package com.privavik.pulse.common.delivery.installer.pack;

import com.privavik.pulse.server.delivery.ws.optimizer.PipedInputStream;
import com.privavik.pulse.server.delivery.ws.optimizer.PipedOutputStream;
import com.privavik.pulse.server.delivery.ws.optimizer.UnpackRecursionFlag;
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
 * A special piped output stream that uses the Pack200 utility to unpack jarred
 * data before copying to the real output stream. This stream will also perform
 * nested unpacking, in the event that the jarred data specifies nested files
 * that are also packed.
 * 
 */
public class UnpackingOutputStream extends PipedOutputStream {

	/** The input side of the pipe from which the unpacker will read packed data */
	private final PipedInputStream pipeIn;
	/** The target for the unpacked data we produce */
	private final OutputStream rawOut;
	/** The job powering all of the asynchronous unpacking */
	private final UnpackJob unpackJob;
	
	/** A toggle to indicate that the unpacking job has finished its work */
	private final boolean[] parentMutex = new boolean[1];
	/** A field which will hold any exception generated during unpacking, so we can propogate it */
	private volatile Throwable pipeException;
	private volatile boolean parentThreadDone = false;
	private UnpackRecursionFlag recursionFlag;
	
	/**
	 * Creates a new piped output stream and the job for pushing data through it
	 * to the jar unpacking output stream.
	 * 
	 * @param rawOut
	 *            the raw unpacking output stream that will store the dejarred
	 *            packed data.
	 * @throws IOException
	 */
	public UnpackingOutputStream(OutputStream rawOut,
			UnpackRecursionFlag recursionFlag) throws IOException {
		this.recursionFlag = recursionFlag;
		// The read side is connected to this stream before the job is scheduled, so the job always
		// has a pipe to read from.
		this.pipeIn = new PipedInputStream(this, 65536);
		this.rawOut = rawOut;
		this.unpackJob = new UnpackJob();
		// Unpacking runs asynchronously. The constructor returns while the job starts consuming
		// whatever is written here.
		this.unpackJob.schedule();
	}

	/** {@inheritDoc} */
	public void write(int b) throws IOException {
		// A failure recorded by the job surfaces on the next write as an IOException with that
		// failure as its cause. Errors from closing the pipe are ignored.
		if (pipeException != null) {
			try {
				super.close();
			} catch (Exception ex) { }
			
			if (pipeException != null) {
				IOException ex = new IOException("Exception occurred unpacking content");
				ex.initCause(pipeException);
				throw ex;
			}
		}
		super.write(b);
	}
	
	/** {@inheritDoc} */
	public void write(byte[] buffer, int off, int len) throws IOException {
		if (pipeException != null) {
			try {
				super.close();
			} catch (Exception ex) { }
			
			if (pipeException != null) {
				IOException ex = new IOException("Exception occurred unpacking content");
				ex.initCause(pipeException);
				throw ex;
			}
		}
		super.write(buffer, off, len);
	}
	
	/** {@inheritDoc} */
	public void close() throws IOException {
		// prepare to initiate
		IOException ex = null;
		// Set before waiting, so the job's final drain loop stops retrying once the writer is
		// closing.
		this.parentThreadDone = true;
		
		// wait for the unpacking thread
		long timeout = System.currentTimeMillis() + 5 * 60 * 1000;
		// Waits at most 300000 ms (5 * 60 * 1000). It ends early when the job signals completion
		// or a failure is recorded.
		synchronized (parentMutex) {
			while (parentMutex[0] == false && pipeException == null) {
				// Recording a timeout failure ends the loop and makes close() throw it.
				if(System.currentTimeMillis() > timeout) {
					// give up waiting for the unpacking job and report a timeout
					pipeException = new IllegalStateException("Missed notification for " +
							"finalization of unpacking process; giving up after 5 minutes");
					pipeException.fillInStackTrace();
				}
				try {
					// The bounded wait rechecks the deadline every second even if a notification
					// is missed. Interrupts are swallowed and the wait resumes.
					parentMutex.wait(1000);
				} catch (InterruptedException requeue) {}
			}
		}
		
		// close the pipe
		try {
			// The pipe is closed only after the job has finished unpacking.
			super.close();
		} catch (IOException pipeEx) {
			ex = pipeEx;
		}
		
		// propagate any exceptions that occurred during processing/pass-thru
		if (pipeException != null) {
			ex = new IOException("Exception occurred unpacking content");
			ex.initCause(pipeException);
			throw ex;
		} else if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Our unpacking job does the actual work of connecting to the pipe,
	 * unpacking packed data, and producing output.
	 */
	private final class UnpackJob extends Job {

		/** Constructs the job and marks it as a system job */
		public UnpackJob() {
			super("unpack");
			this.setSystem(true);
		}

		/** {@inheritDoc} */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			
			// do the unpack
			try {
				// Unpacked output goes to a temporary jar first, so its entries can be re-read and
				// copied. The file is deleted in the finally block.
				File temp = File.createTempFile("unpackwork", ".jar");
				try {
					JarOutputStream tempOut = new JarOutputStream(new BufferedOutputStream(
							new FileOutputStream(temp), 64 * 1024));
					try {
						// Reads gzip-compressed Pack200 data from the pipe with an 8192-byte gzip
						// buffer.
						Pack200.newUnpacker().unpack(new GZIPInputStream(
								new NoCloseInputStream(pipeIn), 8192), tempOut);
					} finally {
						// Closed before the temporary jar is reopened, so the jar is complete when
						// read.
						tempOut.close();
					}
					
					// copy the unpacked results to the actual stream
					byte[] buffer = new byte[64 * 1024];
					JarFile jar = new JarFile(temp);
					try {
						// Entries are rewritten through the nested-unpacking jar stream with the
						// same recursionFlag.
						JarOutputStream realOut = new InlineUnpackingJarOutputStream(
								rawOut, recursionFlag);
						try {
							JarEntry entry;
							Enumeration e = jar.entries();
							for (entry = e.hasMoreElements() ? (JarEntry)e.nextElement() : null; entry != null; entry = e.hasMoreElements() ? (JarEntry)e.nextElement() : null) {
								InputStream in = new BufferedInputStream(jar.getInputStream(entry));
								// Only the name and timestamp are carried over. Size, CRC and
								// compressed size are left for the output stream to compute.
								JarEntry ne = new JarEntry(entry.getName()); // put in recursive unpacker
								ne.setTime(entry.getTime());
								realOut.putNextEntry(ne);
								StreamServices.copy(in, realOut, buffer);
								realOut.closeEntry();
								in.close();
							}
						} finally {
							realOut.close();
						}
					} finally {
						jar.close();
					}
				} finally {
					temp.delete();
				}
			} catch (Throwable ex) {
				// Any Throwable is kept so that write() and close() can rethrow it on the writer's
				// thread.
				pipeException = ex;
			} finally {
				// Signals in finally, so close() wakes after both success and failure.
				synchronized (parentMutex) {
					parentMutex[0] = true;
					parentMutex.notifyAll();
				}
			}
			
			// complete the thread by consuming any stray input left in the pipe
			while (!parentThreadDone) {
				try {
					byte[] buffer = new byte[1024];
					while (pipeIn.read(buffer) >= 0) { }
					return Status.OK_STATUS;
				} catch (Exception ex) { }
			}
			
			// we are finished
			return Status.OK_STATUS;
		}		
	}

}
