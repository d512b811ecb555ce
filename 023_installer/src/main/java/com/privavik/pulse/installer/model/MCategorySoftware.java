/*
 * Identifies one software entry inside a category by its id string; compareTo, equals and hashCode
 * all use only that id, which must be set before comparing or hashing, so a sorted set holds at
 * most one entry per id.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MCategorySoftware 
	implements Comparable<MCategorySoftware>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	public static final String XML_ELEMENT_NAME = "category-software";
	public static final String XML_ID_ATTRIBUTE = "id";
	
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int compareTo(MCategorySoftware rhs) {
		if (this == rhs)
			return 0;

		return id.compareTo(rhs.id);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MCategorySoftware))
			return false;

		return id.equals(((MCategorySoftware) obj).id);
	}

	public int hashCode() {
		return id.hashCode();
	}
}
