/*
 * Holds a version string and two long values, installedOn and lastUpdateOn, which JAXB writes as
 * attributes; the second appears as lastupdated in XML. Unset longs are written as 0.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;

public class SDCSuccessDeliveryHubData {

	private String version;
	private long installedOn;
	private long lastUpdateOn;

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	@XmlAttribute(name = "installedon")	
	public long getInstalledOn() {
		return installedOn;
	}
	public void setInstalledOn(long installedOn) {
		this.installedOn = installedOn;
	}
	@XmlAttribute(name = "lastupdated")		
	public long getLastUpdateOn() {
		return lastUpdateOn;
	}
	public void setLastUpdateOn(long lastUpdateOn) {
		this.lastUpdateOn = lastUpdateOn;
	}
}
