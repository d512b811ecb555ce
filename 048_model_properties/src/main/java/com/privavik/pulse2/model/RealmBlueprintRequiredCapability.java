package com.privavik.pulse2.model;

/**
 * A unit a blueprint requires: software of the realm (RelatedSoftware) or, without it, the
 * unit by name, range, namespace and filter.
 */
public class RealmBlueprintRequiredCapability {

	private int id;
	private String name;
	private String range;
	private String namespace;
	private String filter;
	private boolean optional;
	private boolean multiple;
	private RealmSoftware relatedSoftware;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public RealmSoftware getRelatedSoftware() {
		return relatedSoftware;
	}

	public void setRelatedSoftware(RealmSoftware relatedSoftware) {
		this.relatedSoftware = relatedSoftware;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}
}
