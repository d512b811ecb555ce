/*
 * Buffers written bytes and, for every full blockSize chunk, writes the result of passing that
 * chunk through the cipher to the wrapped stream. Chunks are 100 bytes when mode is 1 and 128
 * otherwise, matching BlockCipherInputStream. Any partial last chunk stays queued until finish().
 * Callers must call finish() before close(), because FilterOutputStream.close only flushes.
 */
package com.privavik.pulse2.common.util;

import com.privavik.pulse2.common.internal.SimpleByteQueue;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

public class BlockCipherOutputStream extends FilterOutputStream {

	private final int blockSize;
	private final SimpleByteQueue bytes = new SimpleByteQueue(
			128 * 1024);
	private final Cipher cipher;
	private boolean doFinish = false;

	public BlockCipherOutputStream(OutputStream out, Cipher cipher, int mode) {
		super(out);
		blockSize = 1 == mode ? 100 : 128;
		this.cipher = cipher;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(int b) throws IOException {
		bytes.add((byte) b);
		process(false);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		bytes.add(b, off, len);
		process(false);
	}

	public void finish() throws IOException {
		if (!doFinish) {
			process(true);
			out.flush();
		}
	}

	private void process(boolean finish) throws IOException {
		while (true) {
			// Below one chunk, the bytes wait for more input unless finishing. When finishing, the
			// remainder is processed as one short final chunk.
			if (bytes.size() < blockSize) {
				if (finish) {
					int size = bytes.size();
					if (size == 0)
						return;
					try {
						byte[] block = bytes.process(cipher, size);
						out.write(block);
					} catch (Exception e) {
						IOException io = new IOException("Could not process stream");
						io.initCause(e);
						throw io;
					}
				}
				return;
			}
			try {
				// Loops so that a single large write emits every full chunk it completes.
				byte[] block = bytes.process(cipher, blockSize);
				out.write(block);
			} catch (Exception e) {
				IOException io = new IOException("Could not process stream");
				io.initCause(e);
				throw io;
			}
		}
	}
}
