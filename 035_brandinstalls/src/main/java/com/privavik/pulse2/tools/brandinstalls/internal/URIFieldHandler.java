/*
 * Converts a URI field to its text when Castor writes the index and parses that text back into a
 * URI when it reads, passing null through unchanged both ways.
 */
package com.privavik.pulse2.tools.brandinstalls.internal;

import java.net.URI;

import org.exolab.castor.mapping.GeneralizedFieldHandler;

/**
 * A URI as its text in the offline index (resources/offline-index-mapping.xml).
 */
public class URIFieldHandler extends GeneralizedFieldHandler {

	public Object convertUponGet(Object value) {
		return value == null ? null : value.toString();
	}

	public Object convertUponSet(Object value) {
		return value == null ? null : URI.create((String) value);
	}

	public Class<?> getFieldType() {
		return URI.class;
	}
}
