package com.privavik.pulse.server.delivery.ws.optimizer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read side of this package's PipedOutputStream: a circular buffer filled by the writer and
 * drained by the reader. Unlike java.io.PipedInputStream it does not watch the writer's or the
 * reader's thread, so either side may run in a pooled job thread that ends or changes between
 * calls. The end of data is the writer's close, nothing else.
 */
public class PipedInputStream extends InputStream {

	/** Set by PipedOutputStream.connect. */
	boolean connected;

	/** Index where the next received byte goes; -1 while the buffer is empty. */
	int in = -1;

	/** Index of the next byte to read. */
	int out;

	private final byte[] buffer;

	private boolean closedByWriter;

	private boolean closedByReader;

	public PipedInputStream(PipedOutputStream src, int pipeSize) throws IOException {
		if (pipeSize <= 0)
			throw new IllegalArgumentException("Pipe size <= 0");
		buffer = new byte[pipeSize];
		src.connect(this);
	}

	/**
	 * Called by the writer for each byte; waits while the buffer is full.
	 */
	synchronized void receive(int b) throws IOException {
		awaitSpace();
		if (in < 0) {
			in = 0;
			out = 0;
		}
		buffer[in++] = (byte) b;
		if (in >= buffer.length)
			in = 0;
		notifyAll();
	}

	/**
	 * Called by the writer; copies as much as fits, waiting for the reader in between.
	 */
	synchronized void receive(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			awaitSpace();
			if (in < 0) {
				in = 0;
				out = 0;
			}
			int space = in < out ? out - in : buffer.length - in;
			int count = Math.min(space, len);
			System.arraycopy(b, off, buffer, in, count);
			in += count;
			if (in >= buffer.length)
				in = 0;
			off += count;
			len -= count;
			notifyAll();
		}
	}

	/**
	 * Called by the writer's close: readers get the rest of the buffer, then the end of data.
	 */
	synchronized void receivedLast() {
		closedByWriter = true;
		notifyAll();
	}

	private void awaitSpace() throws IOException {
		if (!connected)
			throw new IOException("Pipe not connected");
		if (closedByWriter || closedByReader)
			throw new IOException("Pipe closed");
		while (in == out) {
			notifyAll();
			try {
				wait(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new java.io.InterruptedIOException();
			}
			if (closedByReader)
				throw new IOException("Pipe closed");
		}
	}

	@Override
	public synchronized int read() throws IOException {
		if (!awaitData())
			return -1;
		int b = buffer[out++] & 0xFF;
		if (out >= buffer.length)
			out = 0;
		if (in == out)
			in = -1;
		notifyAll();
		return b;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException();
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;
		if (!awaitData())
			return -1;
		int count = 0;
		while (count < len && in >= 0) {
			int available = in > out ? in - out : buffer.length - out;
			int chunk = Math.min(available, len - count);
			System.arraycopy(buffer, out, b, off + count, chunk);
			out += chunk;
			count += chunk;
			if (out >= buffer.length)
				out = 0;
			if (in == out)
				in = -1;
		}
		notifyAll();
		return count;
	}

	/**
	 * True once data is there, false at the end of data.
	 */
	private boolean awaitData() throws IOException {
		if (!connected)
			throw new IOException("Pipe not connected");
		if (closedByReader)
			throw new IOException("Pipe closed");
		while (in < 0) {
			if (closedByWriter)
				return false;
			notifyAll();
			try {
				wait(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new java.io.InterruptedIOException();
			}
		}
		return true;
	}

	@Override
	public synchronized int available() throws IOException {
		if (in < 0)
			return 0;
		if (in == out)
			return buffer.length;
		return in > out ? in - out : in + buffer.length - out;
	}

	@Override
	public synchronized void close() throws IOException {
		closedByReader = true;
		in = -1;
		notifyAll();
	}
}
