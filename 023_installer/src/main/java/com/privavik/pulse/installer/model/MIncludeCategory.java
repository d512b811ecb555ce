package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A category that a preset's customizations offer, by id. Compares by id only.
 */
public class MIncludeCategory implements Comparable<MIncludeCategory>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int compareTo(MIncludeCategory rhs) {
		if (this == rhs)
			return 0;
		return CompareUtil.nullSafeCompare(id, rhs.id);
	}
}
