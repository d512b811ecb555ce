package com.privavik.pulse2.tools.catalog.model;

/**
 * An update site: its name, URL and whether users see it.
 */
public class UpdateSiteXML {

	private String name;
	private String url;
	private boolean shownPublicly;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isShownPublicly() {
		return shownPublicly;
	}

	public void setShownPublicly(boolean shownPublicly) {
		this.shownPublicly = shownPublicly;
	}
}
