package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A blueprint catalog in the navigation tree, flat or tree style, with its categories.
 */
public class BlueprintCatalogFolder {

	private String id;
	private String name;
	private int order;
	private boolean doNotExpand;
	private String summary;
	private String icon;
	private String style;
	private Set<CategoryXML> categories;
	private VisibilityXML visibility;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isDoNotExpand() {
		return doNotExpand;
	}

	public void setDoNotExpand(boolean doNotExpand) {
		this.doNotExpand = doNotExpand;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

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

	public VisibilityXML getVisibility() {
		return visibility;
	}

	public void setVisibility(VisibilityXML visibility) {
		this.visibility = visibility;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		categories = CatalogToolsActivator.getCategoryXMLExportSet();
	}
}
