package com.privavik.pulse.server.delivery.license;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes licence packs and secure licence files, which are XOR-encoded with the licence-pack key
 * built into the product. That key is not in this code base and none is made here: opening a
 * licence pack or secure licence throws an IOException, so every licence pack is refused as
 * unreadable.
 */
public class XORInputStream extends FilterInputStream {

	public XORInputStream(InputStream in) throws IOException {
		super(in);
		throw new IOException("The licence-pack key is not available: the licence data cannot be read");
	}

}
