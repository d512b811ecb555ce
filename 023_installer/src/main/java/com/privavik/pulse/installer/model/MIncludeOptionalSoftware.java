/*
 * Names an optional software item to include by id; ordering is by id with null ids first, and two
 * null ids compare as 0.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MIncludeOptionalSoftware 
	implements Comparable<MIncludeOptionalSoftware>, Serializable {
	
	private static final long serialVersionUID = -8685995083389466117L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int compareTo(MIncludeOptionalSoftware obj) {
		if (this == obj)
			return 0;
		if (id == null) {
			if (obj.id == null)
				return 0;
			return -1;
		}
		if (obj.id == null)
			return 1;
		return id.compareTo(obj.id);
	}

}
