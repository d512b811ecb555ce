/*
 * Describes one installed pack as four XML attributes: id, version and usage as text, and the
 * install time as a long.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One pack version on the server: id, version, when it was installed and its usage count (text).
 */
public class SDCSuccessInstalledPackData {

	private String id;
	private String version;
	/**
	 * installedOn is a primitive long, so an unset time reads 0.
	 */
	private long installedOn;
	private String usage;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The attribute is spelled "installedon" in lower case, not like the field name.
	 */
	@XmlAttribute(name = "installedon")
	public long getInstalledOn() {
		return installedOn;
	}
	public void setInstalledOn(long installedOn) {
		this.installedOn = installedOn;
	}

	@XmlAttribute(name = "usage")
	public String getUsage() {
		return usage;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}
}
