/*
 * Pairs an operating-system name with an icon source; icons order by os alone, so two icons for
 * the same os compare as 0 and a sorted set keeps only one.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MIcon 
	implements Comparable<MIcon>, Serializable {
	
	private static final long serialVersionUID = -8685995083389466117L;

	private String os;
	private String src;
	
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	public int compareTo(MIcon rhs) {
		if (this == rhs)
			return 0;
		return getOs().compareTo(rhs.getOs());
	}
}
