package com.privavik.pulse2.tools.catalog.model;

/**
 * A catalog's place in the navigation tree (the path of folder ids) and the target id entries refer to it by.
 */
public class AssignNode {

	private String path;
	private int catalogtarget;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getCatalogtarget() {
		return catalogtarget;
	}

	public void setCatalogtarget(int catalogtarget) {
		this.catalogtarget = catalogtarget;
	}
}
