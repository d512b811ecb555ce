package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A path given as written in the model, relative or absolute.
 */
public class MPathValued implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
