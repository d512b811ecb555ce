/*
 * Holds the fields that every navigation folder shares: id, name, order, expansion flag, summary,
 * icon and visibility. It is a plain bean with no logic. The subclasses add their sets of child
 * folders or categories.
 */
package com.privavik.pulse2.tools.catalog.model;

/**
 * A folder of the navigation tree: its id, name, order, summary, icon and visibility.
 */
public abstract class AbstractFolder {

	private String id;
	private String name;
	/**
	 * This is a primitive, so a folder whose order is never set has order 0.
	 */
	private int order;
	/**
	 * This is a primitive, so an unset flag reads as false.
	 */
	private boolean doNotExpand;
	private String summary;
	private String icon;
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

	public VisibilityXML getVisibility() {
		return visibility;
	}

	public void setVisibility(VisibilityXML visibility) {
		this.visibility = visibility;
	}
}
