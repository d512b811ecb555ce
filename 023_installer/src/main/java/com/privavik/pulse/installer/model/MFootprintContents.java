package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * Contents laid into the install footprint: from src to path, for the platforms the filter
 * matches, with the file modes to set. Compares by id only.
 */
public class MFootprintContents implements Comparable<MFootprintContents>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String id;
	private String src;
	private String path;
	private String filter;
	private SortedSet<MFootprintContentsChmod> chmods;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public SortedSet<MFootprintContentsChmod> getChmods() {
		return chmods;
	}

	public void setChmods(SortedSet<MFootprintContentsChmod> chmods) {
		this.chmods = chmods;
	}

	public int compareTo(MFootprintContents rhs) {
		if (this == rhs)
			return 0;
		return CompareUtil.nullSafeCompare(id, rhs.id);
	}
}
