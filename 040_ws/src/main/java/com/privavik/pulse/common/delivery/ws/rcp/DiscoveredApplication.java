/*
 * Pairs an application id with the bundle that declares it, written as two XML attributes and
 * ordered so that sorted sets can hold and merge it.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An application id (org.eclipse.core.runtime.applications) and the bundle declaring it.
 */
public class DiscoveredApplication implements Comparable<DiscoveredApplication> {

	private String id;
	private String bundleID;

	/**
	 * JAXB needs a no-argument constructor to build the object before it calls the setters.
	 */
	public DiscoveredApplication() {
	}

	public DiscoveredApplication(String id, String bundleID) {
		this.id = id;
		this.bundleID = bundleID;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "bundle")
	public String getBundleID() {
		return bundleID;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	/**
	 * Orders by id first and falls back to the bundle only on a tie; 0 comes back only when both
	 * fields compare equal.
	 */
	public int compareTo(DiscoveredApplication o) {
		int r = CompareUtil.nullSafeCompare(id, o.id);
		if (r != 0)
			return r;
		return CompareUtil.nullSafeCompare(bundleID, o.bundleID);
	}
}
