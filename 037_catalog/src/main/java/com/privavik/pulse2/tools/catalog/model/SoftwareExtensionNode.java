/*
 * Bean holding one id string, null until setId runs.
 */
package com.privavik.pulse2.tools.catalog.model;

/**
 * An extension of software.
 */
public class SoftwareExtensionNode {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
