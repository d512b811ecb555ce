/*
 * Decrypts or encrypts data as it is read: the stream pulls fixed-size chunks from the wrapped
 * stream, passes each one separately through cipher.doFinal, and queues the output for the read
 * methods. Chunks are 100 bytes when mode is 1 and 128 otherwise, which matches the chunking of
 * BlockCipherOutputStream.
 */
package com.privavik.pulse2.common.util;

import com.privavik.pulse2.common.internal.SimpleByteQueue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

public class BlockCipherInputStream extends FilterInputStream {

	private final int blockSize;
	private final Cipher cipher;
	private final SimpleByteQueue processedByteQueue = new SimpleByteQueue(
			128 * 1024);

	public BlockCipherInputStream(InputStream in, Cipher cipher, int mode)
			throws IOException {
		super(in);
		blockSize = 1 == mode ? 100 : 128;
		this.cipher = cipher;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read() throws IOException {
		if (processedByteQueue.isEmpty()) {
			readAndProcess(1);
		}
		if (processedByteQueue.isEmpty())
			return -1;
		// The mask returns the byte as 0..255, so -1 is reserved for end of stream.
		return processedByteQueue.removeFirst() & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Fetches only enough chunks to cover what the queue lacks. If the stream ends early,
		// fewer than len bytes are returned.
		int missing = len - processedByteQueue.size();
		if (missing > 0) {
			readAndProcess(missing);
		}
		int avail = processedByteQueue.size();
		if (avail == 0)
			return -1;
		int toRead = (avail > len) ? len : avail;
		return processedByteQueue.removeFirst(b, off, toRead);
	}

	private void readAndProcess(int atLeastNum) throws IOException {
		int numBlocks = 0;
		byte[] buf = new byte[blockSize];
		try {
			// Example: with atLeastNum 250 and blockSize 100, the checks 0<250, 100<250 and
			// 200<250 pass and 300 stops the loop, so three chunks are read.
			while (numBlocks++ * blockSize < atLeastNum) {
				int num = in.read(buf);
				if (num == -1)
					return;
				int r;
				// Keeps reading until the chunk is full or the stream ends, so chunk boundaries
				// never depend on how the wrapped stream splits its reads; a short final chunk is
				// still processed.
				while (num < blockSize
						&& (r = in.read(buf, num, blockSize - num)) != -1) {
					num += r;
				}
				if (num > 0) {
					processedByteQueue.add(cipher.doFinal(buf, 0, num));
				}
			}
		} catch (Exception e) {
			// Cipher failures and read errors alike are wrapped, with the original exception kept
			// as the cause.
			IOException io = new IOException("Could not process stream");
			io.initCause(e);
			throw io;

		}
	}

}
