/*
 * Plain mutable bean for one requirement; range, namespace and filter are kept as raw strings that
 * nothing here parses.
 */
package com.privavik.pulse2.model;

/**
 * A unit that realm software or a realm blueprint requires, by name, range, namespace and filter.
 */
public abstract class AbstractRequiredCapability {

	/**
	 * Primitive, so 0 until set.
	 */
	private int id;
	private String name;
	private String range;
	private String namespace;
	private String filter;
	/**
	 * Both flags default to false until set.
	 */
	private boolean optional;
	private boolean multiple;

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
