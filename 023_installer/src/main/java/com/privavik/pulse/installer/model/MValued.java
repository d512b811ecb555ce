package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A named value, such as a directory or a shortcut group name.
 */
public class MValued implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String value;

	public MValued() {
	}

	public MValued(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
