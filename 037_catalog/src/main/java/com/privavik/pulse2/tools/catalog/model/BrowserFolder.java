package com.privavik.pulse2.tools.catalog.model;

/**
 * A browser folder of the navigation tree (a page, the store or software root).
 */
public class BrowserFolder extends AbstractParentFolder {

	private String url;
	private boolean storeRoot;
	private boolean softwareRoot;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isStoreRoot() {
		return storeRoot;
	}

	public void setStoreRoot(boolean storeRoot) {
		this.storeRoot = storeRoot;
	}

	public boolean isSoftwareRoot() {
		return softwareRoot;
	}

	public void setSoftwareRoot(boolean softwareRoot) {
		this.softwareRoot = softwareRoot;
	}
}
