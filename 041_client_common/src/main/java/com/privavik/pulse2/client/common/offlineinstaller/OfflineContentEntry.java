package com.privavik.pulse2.client.common.offlineinstaller;

import java.net.URI;

/**
 * Content an offline installer carries in place of a download: the URI it answers, the bundle
 * entry holding it (null: none, the URI is only listed), its length and time.
 */
public class OfflineContentEntry {

	/** AVAILABLE: the content is in the bundle. */
	public enum State {
		AVAILABLE
	}

	private URI uri;
	private String location;
	private long length;
	private long lastModified;
	private State state;

	public OfflineContentEntry() {
	}

	public OfflineContentEntry(URI uri) {
		this.uri = uri;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}
}
