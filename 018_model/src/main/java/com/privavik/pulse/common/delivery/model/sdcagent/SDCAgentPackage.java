package com.privavik.pulse.common.delivery.model.sdcagent;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A package the SDC agent offers a user: where to download its online installer and its 16x16
 * icon.
 */
public class SDCAgentPackage implements Comparable<SDCAgentPackage> {

	private String id;
	private String title;
	private String url;
	private String iconURL;
	private String checksum;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlAttribute(name = "icon-url")
	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	/**
	 * Checksum of the icon.
	 */
	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Orders by title, then by id, both null-safe.
	 */
	public int compareTo(SDCAgentPackage o) {
		int r = CompareUtil.nullSafeCompare(title, o.title);
		if (r != 0)
			return r;
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
