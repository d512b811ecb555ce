/*
 * Wrapper around a single URI string, exposed as an XML attribute, ordered by null-safe string
 * comparison and printed as the raw URI.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;

public class URIValue extends ModelObject implements Comparable<URIValue> {
	public URIValue() {

	}

	public URIValue(String value) {
		this.uri = value;
	}

	private String uri;

	@Override
	public int compareTo(URIValue other) {
		if (this == other)
			return 0;
		return CompareUtil.nullSafeCompare(uri, other.uri);
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	@XmlAttribute(name = "uri")
	public String getURI() {
		return uri;
	}

	/**
	 * Returns the bare string, which is null when no URI was set.
	 */
	@Override
	public String toString() {
		return uri;
	}

}
