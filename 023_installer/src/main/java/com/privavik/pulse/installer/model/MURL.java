/*
 * Wraps a URL string that stays unchecked until toURI parses it.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A URL kept as the text written in the model.
 */
public class MURL implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String url;

	public MURL() {
	}

	public MURL(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Parses anew on each call and throws URISyntaxException for malformed text; a null url makes
	 * the URI constructor throw NullPointerException.
	 */
	public URI toURI() throws URISyntaxException {
		return new URI(url);
	}
}
