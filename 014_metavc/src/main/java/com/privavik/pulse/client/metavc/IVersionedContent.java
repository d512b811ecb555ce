package com.privavik.pulse.client.metavc;

import org.osgi.framework.Version;

/**
 * Content that also carries the version of the file.
 */
public interface IVersionedContent extends IContent {

	/**
	 * Returns the version of this file
	 */
	Version getVersion();

}
