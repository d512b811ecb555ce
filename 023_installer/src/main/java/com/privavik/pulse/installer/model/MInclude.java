package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Another model file to read, named relative to the top-level file's directory.
 */
public class MInclude implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String src;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
