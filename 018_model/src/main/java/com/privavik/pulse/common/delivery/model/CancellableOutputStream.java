/*
 * Wraps an output stream so that array writes go to it in one call, not byte by byte as in
 * FilterOutputStream, and leaves cancel to subclasses.
 */
package com.privavik.pulse.common.delivery.model;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class CancellableOutputStream extends FilterOutputStream {

	public CancellableOutputStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
		
	public abstract void cancel();
	
}
