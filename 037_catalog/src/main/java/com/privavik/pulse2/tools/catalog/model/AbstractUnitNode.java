/*
 * Holds a unit named in a catalog file by id, version range, namespace, filter and feature marker.
 * The subclass decides whether it is required or optional.
 */
package com.privavik.pulse2.tools.catalog.model;

/**
 * A unit that software or a group requires, or takes when available.
 */
public abstract class AbstractUnitNode {

	private String id;
	private String range;
	private String namespace;
	private String filter;
	/**
	 * This is text, not a boolean. Only the exact value "false" makes the import use the id as the
	 * unit's own name. Any other value, including null, adds ".feature.group" to the id.
	 */
	private String feature;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}
}
