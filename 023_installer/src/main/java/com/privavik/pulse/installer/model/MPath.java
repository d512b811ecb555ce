/*
 * Couples a path string with the inherited key and scopes and reports PathKey as its annotation
 * class; the string is kept unparsed.
 */
package com.privavik.pulse.installer.model;

import com.privavik.pulse.installer.annotation.PathKey;

/**
 * A configured path.
 */
public class MPath
	extends AbstractKeyedValue {

	private static final long serialVersionUID = -8685995083389466117L;

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public Class<?> getAnnotationClass() {
		return PathKey.class;
	}

}
