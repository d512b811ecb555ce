package com.privavik.pulse.installer.context;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits reads to length bytes after skipping startOffset bytes of the wrapped stream; a negative
 * length passes everything through unbounded.
 */
public class NamedInputStream extends FilterInputStream {

	private final String name;
	private final long length;

	private long remaining;

	public NamedInputStream(InputStream in, String name, long length,
			long startOffset) throws IOException {
		super(in);

		this.remaining = length;
		this.name = name;
		this.length = length;

		// Loops because one skip call may skip fewer bytes than asked.
		long toSkip = startOffset;
		while (toSkip > 0) {
			long skipped = in.skip(toSkip);
			toSkip -= skipped;
		}
	}

	/**
	 * returns the name of the file currently being extracted.
	 * 
	 * @return the file being extracted
	 */
	public String getName() {
		return name;
	}

	/**
	 * returns the length of data in the stream. This value is used internally
	 * to know when the end of the stream has been hit, and will return
	 * <code>-1</code> to signal the same.
	 * 
	 * @return the number of bytes of data in the stream
	 */
	public long getLength() {
		return length;
	}

	@Override
	public int read() throws IOException {
		if (length < 0) {
			return super.read();
		}
		if (remaining > 0) {
			int r = super.read();
			// The wrapped stream ended before length bytes were delivered, so the entry is
			// truncated.
			if (r == -1) {
				throw new EOFException("Hit end of file, but expected "
						+ remaining + " more bytes");
			}
			remaining--;
			return r;
		}
		return -1;
	}

	@Override
	public int read(byte[] data) throws IOException {
		if (length < 0) {
			return super.read(data, 0, data.length);
		} else {
			return read(data, 0, data.length);
		}
	}

	@Override
	public int read(byte[] data, int offset, int length) throws IOException {
		// this.length is the field; the length parameter shadows it and is the request size.
		if (this.length < 0) {
			return super.read(data, offset, length);
		}
		if (remaining > 0) {
			// Clamp the request to what is left; with remaining 10, a 4096-byte request reads at
			// most 10.
			if (length > remaining) {
				length = (int) remaining;
			}
			int read = super.read(data, offset, length);
			if (read > 0) {
				remaining -= read;
			} else if (read < 0) {
				throw new EOFException("Hit end of file, but expected "
						+ remaining + " more bytes");
			}
			return read;
		}
		return -1;
	}

	@Override
	public int available() throws IOException {
		if (length < 0) {
			return super.available();
		}
		// Cast guard: a remaining count above int range is reported as Integer.MAX_VALUE.
		if (remaining > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		return (int) remaining;
	}

	@Override
	public long skip(long n) throws IOException {
		if (length < 0) {
			return super.skip(n);
		}
		if (remaining > 0) {
			if (n > remaining) {
				n = remaining;
			}
			long skipped = super.skip(n);
			if (skipped > 0) {
				remaining -= skipped;
			} else if (skipped < 0) {
				throw new EOFException("Hit end of file, but expected "
						+ remaining + " more bytes");
			}
			return skipped;
		}
		return 0;
	}
}
