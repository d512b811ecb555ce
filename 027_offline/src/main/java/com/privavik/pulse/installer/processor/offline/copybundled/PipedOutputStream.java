package com.privavik.pulse.installer.processor.offline.copybundled;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A version of PipedOutputStream that writes into this package's
 * PipedInputStream.
 */
public class PipedOutputStream extends OutputStream {
	/* this is the input stream that we use to write data to */
	private PipedInputStream sink;

	/**
	 * Construct a PipedOutputStream
	 * 
	 * @param snk
	 *            the piped input stream sink
	 * @exception IOException
	 */
	public PipedOutputStream(PipedInputStream snk) throws IOException {
		connect(snk);
	}

	/**
	 * Construct a PipedOutputStream
	 * 
	 */
	public PipedOutputStream() {
	}

	/**
	 * Connect this PipedOutputStream to the specified PipedInputStream
	 * 
	 * <p>
	 * <code>PipedOutputStream</code>s may only connect to
	 * <code>PipedInputStream</code>s that are new and not connected.
	 * 
	 * @param snk
	 *            the piped input stream to connect
	 */
	public synchronized void connect(PipedInputStream snk) throws IOException {
		// Each end of the pipe connects only once. Connecting a second time from either side
		// throws.
		if (snk == null) {
			throw new NullPointerException();
		} else if (sink != null || snk.connected) {
			throw new IOException("Already connected");
		}
		sink = snk;
		// Resets the sink's buffer indexes before marking it connected, so the sink starts with
		// nothing buffered.
		snk.in = -1;
		snk.out = 0;
		snk.connected = true;
	}

	/**
	 * Write a u_byte to the piped output stream.
	 * 
	 * <p>
	 * The byte is added to the sink piped input stream's buffer.
	 * 
	 * @param b
	 *            the u_byte value
	 * @exception IOException
	 */
	public void write(int b) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		}

		sink.receive(b);
	}

	/**
	 * Write <code>len</code> u_bytes starting at offset <code>off</code> to the
	 * piped output stream.
	 * 
	 * <p>
	 * The bytes are added to the sink piped input stream's buffer.
	 * 
	 * @param b
	 *            the data
	 * @param off
	 *            the start offset in the data
	 * @param len
	 *            the number of bytes to write
	 * @exception IOException
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		} else if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || off > b.length || len < 0
				|| (off + len) > b.length || (off + len) < 0) {
			// The (off + len) < 0 test catches int overflow, for example off 10 with len
			// Integer.MAX_VALUE.
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			// A zero-length write returns without touching the sink.
			return;
		}
		sink.receive(b, off, len);
	}

	/**
	 * Wake up any readers waiting on the sink piped input stream.
	 * 
	 */
	public synchronized void flush() throws IOException {
		if (sink != null) {
			// Readers wait on the sink's monitor, so notifying them requires holding that lock.
			synchronized (sink) {
				sink.notifyAll();
			}
		}
	}

	/**
	 * Close the piped output stream.
	 * 
	 */
	public void close() throws IOException {
		if (sink != null) {
			// Signals end of data to the sink. Does nothing if the pipe was never connected.
			sink.receivedLast();
		}
	}
}
