package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Artifacts of a lineup, by source location. Compares by src only.
 */
public class MArtifacts implements Comparable<MArtifacts>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String src;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public int compareTo(MArtifacts rhs) {
		if (this == rhs)
			return 0;
		return CompareUtil.nullSafeCompare(src, rhs.src);
	}
}
