package com.privavik.pulse2.tools.catalog.model;

/**
 * The my-profiles folder of the navigation tree.
 */
public class MyProfilesFolder extends AbstractFolder {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
