/*
 * JAXB bean whose three fields are all written as attributes of one <button> element. The
 * primitive download flag is written even when false.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A build's <button name="..." url="..." download="...">.
 */
public class JetBrainsUpdateChannelBuildButton {

	private String name;
	private String url;
	private boolean download;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlAttribute(name = "download")
	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}
}
