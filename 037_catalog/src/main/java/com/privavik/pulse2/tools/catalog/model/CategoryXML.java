package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A category of a catalog, with its child categories.
 */
public class CategoryXML {

	private String name;
	private String summary;
	private Set<CategoryXML> categories;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Set<CategoryXML> getCategories() {
		return categories;
	}

	public void setCategories(Set<CategoryXML> categories) {
		this.categories = categories;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		categories = CatalogToolsActivator.getCategoryXMLExportSet();
	}
}
