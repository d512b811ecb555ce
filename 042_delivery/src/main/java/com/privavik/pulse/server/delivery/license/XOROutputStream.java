package com.privavik.pulse.server.delivery.license;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes licence packs and secure licence files with the licence-pack key, the counterpart of
 * XORInputStream. That key is not in this code base and none is made: opening the stream throws
 * an IOException, so no licence pack or secure licence is written.
 */
public class XOROutputStream extends FilterOutputStream {

	public XOROutputStream(OutputStream out) throws IOException {
		super(out);
		out.close();
		throw new IOException("The licence-pack key is not available: the licence data cannot be written");
	}

}
