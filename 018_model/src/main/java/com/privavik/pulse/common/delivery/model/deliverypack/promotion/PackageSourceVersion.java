package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The id of a versioned source (package, policy, marketplace) and the META-VC revision it was
 * taken at.
 */
public class PackageSourceVersion {

	private String guid;
	private String revision;

	public PackageSourceVersion() {
	}

	public PackageSourceVersion(String guid, String revision) {
		this.guid = guid;
		this.revision = revision;
	}

	@XmlAttribute(name = "guid")
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@XmlAttribute(name = "revision")
	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}
}
