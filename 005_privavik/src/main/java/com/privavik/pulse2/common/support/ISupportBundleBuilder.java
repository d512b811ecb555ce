package com.privavik.pulse2.common.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gathers the files of a support bundle, each under a path inside the bundle.
 */
public interface ISupportBundleBuilder {

	public void addFile(File file, String path) throws IOException;

	/**
	 * Adds what the stream holds; the stream is read to its end but not closed.
	 */
	public void addStream(InputStream in, String path) throws IOException;
}
