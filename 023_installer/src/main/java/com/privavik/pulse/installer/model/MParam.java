/*
 * A mutable id and value pair, filled either through the two-argument constructor or through the
 * setters after the empty one.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A named build parameter. Parameters compare by id only.
 */
public class MParam implements Comparable<MParam>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String id;
	private String value;

	public MParam() {
	}

	public MParam(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int compareTo(MParam rhs) {
		if (this == rhs)
			return 0;
		// Only the id is compared, so in a sorted set two parameters with one id count as the same
		// element and the later one is not added.
		return CompareUtil.nullSafeCompare(id, rhs.id);
	}
}
