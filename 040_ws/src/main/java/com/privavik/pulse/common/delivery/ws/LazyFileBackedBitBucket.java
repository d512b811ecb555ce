package com.privavik.pulse.common.delivery.ws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Collects bytes in memory and moves them to a temporary file once they pass a threshold. The
 * collected bytes are read back through getInputStream; a backing file is deleted when that stream
 * is closed.
 */
public class LazyFileBackedBitBucket extends OutputStream {

	private static final int MEMORY_THRESHOLD = 1024 * 1024;

	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private File file;
	private OutputStream fileOut;
	private long length;

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (fileOut == null && memory.size() + len > MEMORY_THRESHOLD) {
			file = File.createTempFile("bitbucket", ".bin");
			file.deleteOnExit();
			fileOut = new BufferedOutputStream(new FileOutputStream(file));
			memory.writeTo(fileOut);
			memory = null;
		}
		if (fileOut != null) {
			fileOut.write(b, off, len);
		} else {
			memory.write(b, off, len);
		}
		length += len;
	}

	@Override
	public void flush() throws IOException {
		if (fileOut != null) {
			fileOut.flush();
		}
	}

	@Override
	public void close() throws IOException {
		if (fileOut != null) {
			fileOut.close();
		}
	}

	public long getLength() {
		return length;
	}

	/**
	 * Ends writing and returns the collected bytes.
	 */
	public InputStream getInputStream() throws IOException {
		close();
		if (file != null) {
			return new DeleteFileOnCloseInputStream(file);
		}
		return new ByteArrayInputStream(memory.toByteArray());
	}
}
