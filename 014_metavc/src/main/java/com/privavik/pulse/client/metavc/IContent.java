package com.privavik.pulse.client.metavc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.eclipse.core.runtime.IPath;

/**
 * Returns the data in a versioned content file
 */
public interface IContent {

	/**
	 * Returns a stream to access the content file contents
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Returns the length of the file
	 */
	long getLength();

	/**
	 * Returns the path where this file is located
	 */
	IPath getPath();

	/**
	 * Physical path on the local system
	 * 
	 * @return null if the file is remotely stored
	 */
	File getPathOnLocalSystem();

	/**
	 * Returns the modified date on the file
	 */
	Date getModifiedOn();

}
