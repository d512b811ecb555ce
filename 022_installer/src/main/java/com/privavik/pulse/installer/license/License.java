/*
 * Holds a license's URL, URI and text, and builds the matching p2 ILicense lazily on first
 * request. Equality, hashing and ordering all use the text alone, so licenses with the same text
 * collapse to one entry in hash sets and sort alphabetically by text.
 */
package com.privavik.pulse.installer.license;

import java.net.URISyntaxException;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.metadata.ILicense;

public class License implements Comparable<License> {

	private String url;
	private String uri;
	private String text;
	private ILicense license;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The ILicense is built once and cached, so later setter calls do not change a license that
	 * has already been returned.
	 */
	public ILicense getP2License() throws Exception {
		if (license == null) {
			createILicense();
		}

		return license;
	}

	private void createILicense() throws URISyntaxException {
		// The URI is parsed only when both URI and text are set. Otherwise the license is built
		// with no location, and the text may still be null.
		if (getUri() != null && getText() != null)
			license = new org.eclipse.equinox.internal.p2.metadata.License(
					URIUtil.fromString(getUri()), getText(), null);
		else
			license = new org.eclipse.equinox.internal.p2.metadata.License(
					null, getText(), null);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the text feeds the hash, which matches equals below.
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		License other = (License) obj;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}

	@Override
	public int compareTo(License o) {
		if (this == o)
			return 0;

		return this.getText().compareTo(o.getText());
	}

	@Override
	public String toString() {
		String uri = getUri();
		String url = getUrl();
		// The text is cut to at most 50 characters. For example, a 120-character text shows its
		// first 50 characters followed by "...".
		String text = this.text != null ? this.text.substring(0, Math.min(50, this.text.length())) : null;

		StringBuffer sb = new StringBuffer();

		sb.append("[");

		// Null or whitespace-only values are left out, so a license with none of the three set
		// prints as "[]".
		if (uri != null && !"".equals(uri.trim())) {
			sb.append("{uri:").append(uri).append("},");
		}

		if (url != null && !"".equals(url.trim())) {
			sb.append("{url:").append(url).append("},");
		}

		if (text != null && !"".equals(text.trim())) {
			sb.append("{text:").append(text).append("...}");
		}

		sb.append("]");

		return sb.toString();
	}
}
