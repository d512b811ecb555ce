package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Optional software chosen by a preset, by id; required software cannot be deselected. Compares by
 * id only.
 */
public class MPresetSoftware implements Comparable<MPresetSoftware>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String id;
	private boolean required;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public int compareTo(MPresetSoftware rhs) {
		if (this == rhs)
			return 0;
		return CompareUtil.nullSafeCompare(id, rhs.id);
	}
}
