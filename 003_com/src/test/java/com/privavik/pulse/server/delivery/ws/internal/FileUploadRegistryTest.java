/*
 * Points the server's data directory property at a temporary folder, allocates ten upload
 * identifiers in a row, and checks that their keys all differ. Afterwards it restores the
 * property's previous value.
 */
package com.privavik.pulse.server.delivery.ws.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploadRegistryTest {

	/**
	 * The system property that holds the data directory while the test runs.
	 */
	private static final String DATA_DIR = "com.privavik.pulse.server.delivery.data.dir";

	/**
	 * Uploads started one right after the other each get their own file.
	 */
	@Test
	void newUploadsGetDistinctKeys(@TempDir Path dataDir) {
		// setProperty returns the previous value, kept so the finally block can restore it.
		String old = System.setProperty(DATA_DIR, dataDir.toString());
		try {
			Set<String> keys = new HashSet<String>();
			for (int i = 0; i < 10; i++) {
				keys.add(FileUploadRegistry.allocateNewFileIdentifier().getKey());
			}
			// A set of ten means no key repeated; the message lists the keys that were produced.
			assertEquals(10, keys.size(), keys.toString());
		} finally {
			// A property that was unset before is cleared, not set to null.
			if (old == null) {
				System.clearProperty(DATA_DIR);
			} else {
				System.setProperty(DATA_DIR, old);
			}
		}
	}
}
