package com.privavik.pulse2.tools.catalog.model;

/**
 * The product a blueprint installs (id and defining bundle).
 */
public class ProductInfo {

	private String id;
	private String bundle;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBundle() {
		return bundle;
	}

	public void setBundle(String bundle) {
		this.bundle = bundle;
	}
}
