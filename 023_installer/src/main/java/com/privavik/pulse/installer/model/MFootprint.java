/*
 * Describes an install footprint as a sorted set of content entries and an unpacked size held as a
 * long, which stays 0 until set.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MFootprint 
	implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	
	private SortedSet<MFootprintContents> contents;
	private long unpackedSize;

	public void setContents(SortedSet<MFootprintContents> contents) {
		this.contents = contents;
	}

	public SortedSet<MFootprintContents> getContents() {
		return contents;
	}

	public void setUnpackedSize(long unpackedSize) {
		this.unpackedSize = unpackedSize;
	}

	public long getUnpackedSize() {
		return unpackedSize;
	}

}
