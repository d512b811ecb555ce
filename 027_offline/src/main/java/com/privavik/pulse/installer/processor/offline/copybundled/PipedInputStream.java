package com.privavik.pulse.installer.processor.offline.copybundled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The reading end of this package's pipe, fed by a PipedOutputStream. Unlike java.io's pipe it
 * does not watch the threads on either side: the unpacking job that reads and the stream that
 * writes run in pooled threads that may end or change while the pipe is in use.
 */
public class PipedInputStream extends InputStream {

	boolean connected;

	/** Where the next byte received goes; -1 while nothing is buffered. */
	int in = -1;

	/** Where the next byte read comes from. */
	int out;

	private final byte[] buffer;

	private boolean writerClosed;

	private boolean readerClosed;

	public PipedInputStream(PipedOutputStream source, int pipeSize) throws IOException {
		buffer = new byte[pipeSize];
		source.connect(this);
	}

	synchronized void receive(int b) throws IOException {
		waitForRoom();
		put((byte) b);
		notifyAll();
	}

	synchronized void receive(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			waitForRoom();
			put(b[off + i]);
		}
		notifyAll();
	}

	private void put(byte b) {
		if (in < 0) {
			in = 0;
			out = 0;
		}
		buffer[in] = b;
		in = (in + 1) % buffer.length;
	}

	/**
	 * The writer is done: readers get what is buffered, then the end of the data.
	 */
	synchronized void receivedLast() {
		writerClosed = true;
		notifyAll();
	}

	private void waitForRoom() throws IOException {
		if (!connected)
			throw new IOException("Pipe not connected");
		while (in == out && !readerClosed) {
			if (writerClosed)
				throw new IOException("Pipe closed");
			await();
		}
		if (readerClosed || writerClosed)
			throw new IOException("Pipe closed");
	}

	private void await() throws InterruptedIOException {
		notifyAll();
		try {
			wait(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
	}

	@Override
	public synchronized int read() throws IOException {
		if (!connected)
			throw new IOException("Pipe not connected");
		while (in < 0) {
			if (writerClosed || readerClosed)
				return -1;
			await();
		}
		int b = buffer[out] & 0xFF;
		out = (out + 1) % buffer.length;
		if (out == in)
			in = -1;
		notifyAll();
		return b;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;
		int first = read();
		if (first < 0)
			return -1;
		b[off] = (byte) first;
		int count = 1;
		while (count < len && in >= 0) {
			b[off + count++] = buffer[out];
			out = (out + 1) % buffer.length;
			if (out == in)
				in = -1;
		}
		notifyAll();
		return count;
	}

	@Override
	public synchronized int available() {
		if (in < 0)
			return 0;
		return in > out ? in - out : in + buffer.length - out;
	}

	@Override
	public synchronized void close() {
		readerClosed = true;
		in = -1;
		notifyAll();
	}
}
