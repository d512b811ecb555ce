package com.privavik.pulse2.tools.catalog.model;

/**
 * Software that comes with the software naming it.
 */
public class ImpliedSoftwareXML {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
