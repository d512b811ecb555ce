package com.privavik.pulse.common.delivery.model;

import java.io.IOException;
import java.net.URI;

/**
 * Content provider for version-controlled objects. Adds a root entity, persisting, writable output
 * streams, the version-control version and timestamp, child paths, and a URI to contents in meta
 * VC.
 */
public interface IVersionedContentProvider extends IContentProvider {

	/**
	 * returns the root entity.
	 */
	IVersionedRoot getRoot();

	/**
	 * persists changes.
	 *
	 * @param modelObject
	 */
	void persist(VersionedModelObject modelObject);

	/**
	 * returns if the underlying entity is stored locally.
	 */
	boolean isLocalOnly();

	/**
	 * returns an output stream at an a relative path.
	 * @param propertyPath
	 * @throws IOException
	 */
	CancellableOutputStream getOutputStream(String propertyPath)
			throws IOException;

	/**
	 * gets the version control version of the respective content.
	 */
	String getVCVersion();

	/**
	 * gets the timestamp of the content.
	 */
	long lastModified();

	/**
	 * returns all the children of the in-memory version of this file.
	 */
	String[] getAllChildPaths() throws InterruptedException;

	/**
	 * returns the URI that contains information for the path.
	 * @param relativePath
	 */
	URI getURIToContentsInMetaVC(String relativePath);
}
