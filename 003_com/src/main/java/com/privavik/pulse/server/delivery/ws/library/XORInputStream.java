/*
 * Input filter that XORs each byte read with a repeating mask. It cycles through the mask by
 * position so both read methods stay in step.
 */
package com.privavik.pulse.server.delivery.ws.library;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XORInputStream extends FilterInputStream {
	private byte [] mask;
	/**
	 * Index of the mask byte for the next byte read; both reads share it and incrementLoc wraps it
	 * to zero.
	 */
	private int loc = 0;
	public XORInputStream(InputStream in, byte [] mask) {
		super(in);
		this.mask = mask;
	}
	@Override
	public int read() throws IOException {
		int i = in.read();
		if (i >= 0) {
			// keep the result in 0..255 so a negative mask byte is not mistaken for end of stream
			i = (i ^ mask[loc]) & 0xFF;
			incrementLoc();
		}
		return i;
	}
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result = in.read(buffer, offset, length);
		// Only the bytes actually read, buffer[offset] up to offset+result, are masked, and loc
		// advances once per byte. A return of -1 or 0 passes through unchanged.
		if (result > 0) {
			for (int i=0; i<result; i++) {
				buffer[i+offset] = (byte)(buffer[i+offset] ^ mask[loc]);
				incrementLoc();
			}
			return result;
		} else {
			return result;
		}
	}
	private void incrementLoc() {
		loc++;
		if (loc >= mask.length) {
			loc = 0;
		}
	}
}
