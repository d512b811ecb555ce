package com.privavik.pulse.common.delivery.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * an interface that provides access to various methods of the underlying storage.
 */
public interface IContentProvider {
	
	/**
	 * returns a stream for a relative path.
	 * 
	 * @param relativePath
	 * @throws IOException
	 */
	InputStream getStream(String relativePath) throws IOException;
	
	/**
	 * gets a file reference for the path.  may be null.
	 * @param relativePath
	 */
	File getFileFor(String relativePath);
}
