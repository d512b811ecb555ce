/*
 * Holds a popular-pack definition as a JAXB-mapped bean: a download flag, an update-site string,
 * pack ids, a maximum top size and pack targets. The annotations sit on the getters, and each
 * setter is the matching write path for its field.
 */
package com.privavik.pulse.common.delivery.installer.pack.jetbrains;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class JetbrainsPopularPackDefinition {
	private boolean download;
	private String updateSite;
	private List<String> packId;
	private int topSize;
	private List<JetbrainsPopularPackTargets> packTargets;

	@XmlAttribute(name = "download")
	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}
	
	/**
	 * @return the targets for the popular pack file
	 */
	@XmlElementWrapper(name="targets")
	@XmlElement(name="target")
	public List<JetbrainsPopularPackTargets> getPackTargets() {
		// Returns the stored list itself, so a caller that changes it changes this definition.
		return packTargets;
	}

	public void setPackTargets(List<JetbrainsPopularPackTargets> packTargets) {
		this.packTargets = packTargets;
	}

	/**
	 * The XML attribute is maxTopSize, not topSize, and the value stays 0 when never set.
	 */
	@XmlAttribute(name="maxTopSize")
	public int getTopSize() {
		return topSize;
	}

	public void setTopSize(int topSize) {
		this.topSize = topSize;
	}

	/**
	 * @return the ids of the packs for the popular pack
	 */
	@XmlElementWrapper(name = "targetPacks")  
	@XmlElement(name = "target")  
	public List<String> getPackId() {
		// Ids share the target element name with pack targets but sit under the separate
		// targetPacks wrapper.
		return packId;
	}

	public void setPackId(List<String> packId) {
		this.packId = packId;
	}
	
	/**
	 * @return the update site url
	 */
	@XmlElement(name="updateSite")
	public String getUpdateSite() {
		return updateSite;
	}

	public void setUpdateSite(String updateSite) {
		this.updateSite = updateSite;
	}

}
