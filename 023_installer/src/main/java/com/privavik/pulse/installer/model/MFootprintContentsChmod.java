package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A file mode to set on a path of footprint contents. Compares by path only.
 */
public class MFootprintContentsChmod implements Comparable<MFootprintContentsChmod>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String path;
	private String mode;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int compareTo(MFootprintContentsChmod rhs) {
		if (this == rhs)
			return 0;
		return CompareUtil.nullSafeCompare(path, rhs.path);
	}
}
