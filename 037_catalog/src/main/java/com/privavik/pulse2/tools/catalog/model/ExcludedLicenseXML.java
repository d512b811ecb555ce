/*
 * Bean of three strings, each null until its setter runs; range is stored as given, with no
 * parsing or checking of its form.
 */
package com.privavik.pulse2.tools.catalog.model;

/**
 * A licence left out (id, namespace, version range).
 */
public class ExcludedLicenseXML {

	private String id;
	private String namespace;
	private String range;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}
}
