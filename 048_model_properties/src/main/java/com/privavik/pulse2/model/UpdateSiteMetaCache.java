/*
 * Holds the server's cache record of one update site: its id, creation and orphan dates, separate
 * refresh states and change dates for metadata and for artifacts, an optimized flag and the last
 * error text. Besides its accessors, getURI turns the id back into a java.net.URI, which
 * RealmUpdateSiteSet uses to list the URIs of a set of sites.
 */
package com.privavik.pulse2.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * The server's cache of an update site's metadata, identified by the site's URI (unencoded).
 * A refresh state of 4 asks the server to refresh it; 1 is refreshed, with LastError set when that
 * failed.
 */
public class UpdateSiteMetaCache {

	private String id;
	private Date createdOn;
	private int metadataRefreshState;
	private Date metadataStateChangedOn;
	private int artifactRefreshState;
	private Date artifactStateChangedOn;
	private Date orphanedOn;
	private boolean optimized;
	private String lastError;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public int getMetadataRefreshState() {
		return metadataRefreshState;
	}

	public void setMetadataRefreshState(int metadataRefreshState) {
		this.metadataRefreshState = metadataRefreshState;
	}

	public Date getMetadataStateChangedOn() {
		return metadataStateChangedOn;
	}

	public void setMetadataStateChangedOn(Date metadataStateChangedOn) {
		this.metadataStateChangedOn = metadataStateChangedOn;
	}

	public int getArtifactRefreshState() {
		return artifactRefreshState;
	}

	public void setArtifactRefreshState(int artifactRefreshState) {
		this.artifactRefreshState = artifactRefreshState;
	}

	public Date getArtifactStateChangedOn() {
		return artifactStateChangedOn;
	}

	public void setArtifactStateChangedOn(Date artifactStateChangedOn) {
		this.artifactStateChangedOn = artifactStateChangedOn;
	}

	public Date getOrphanedOn() {
		return orphanedOn;
	}

	public void setOrphanedOn(Date orphanedOn) {
		this.orphanedOn = orphanedOn;
	}

	public boolean isOptimized() {
		return optimized;
	}

	public void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	/** The site: its id as a URI. */
	public URI getURI() {
		int colon = id.indexOf(':');
		int hash = id.indexOf('#', colon + 1);
		// Without a colon the scheme is null, and all the text before any '#' becomes the part, so
		// the result is a relative URI.
		String scheme = colon < 0 ? null : id.substring(0, colon);
		String ssp = id.substring(colon + 1, hash < 0 ? id.length() : hash);
		String fragment = hash < 0 ? null : id.substring(hash + 1);
		try {
			// The three-argument constructor quotes characters that are not legal in a URI, which
			// is why the space in the example comes out as %20.
			return new URI(scheme, ssp, fragment);
		} catch (URISyntaxException e) {
			// Rethrown unchecked, with the original exception kept as its cause, so callers need
			// no throws clause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
