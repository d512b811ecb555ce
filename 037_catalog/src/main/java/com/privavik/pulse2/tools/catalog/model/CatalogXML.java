/*
 * Holds one category assignment of an entry as three plain bean properties with no checks; target
 * is an int, so it reads 0 until set, while both strings stay null.
 */
package com.privavik.pulse2.tools.catalog.model;

/**
 * An entry's category in a catalog (by the catalog's target id).
 */
public class CatalogXML {

	private int target;
	private String category;
	private String extensionsource;

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getExtensionsource() {
		return extensionsource;
	}

	public void setExtensionsource(String extensionsource) {
		this.extensionsource = extensionsource;
	}
}
