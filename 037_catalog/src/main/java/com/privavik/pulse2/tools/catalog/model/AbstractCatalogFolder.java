package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A catalog in the navigation tree, flat or tree style, with its categories.
 */
public abstract class AbstractCatalogFolder extends AbstractFolder {

	private String style;
	private Set<CategoryXML> categories;

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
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
