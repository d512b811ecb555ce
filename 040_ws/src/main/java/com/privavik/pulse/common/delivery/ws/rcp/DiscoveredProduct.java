/*
 * Holds a product id together with the application it runs and the bundle that declares it,
 * written as XML attributes and ordered for sorted sets.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A product id (org.eclipse.core.runtime.products), the application it runs and the bundle
 * declaring it.
 */
public class DiscoveredProduct implements Comparable<DiscoveredProduct> {

	private String id;
	private String applicationID;
	private String bundleID;

	/**
	 * JAXB needs a no-argument constructor to build the object before it fills the fields.
	 */
	public DiscoveredProduct() {
	}

	public DiscoveredProduct(String id, String applicationID, String bundleID) {
		this.id = id;
		this.applicationID = applicationID;
		this.bundleID = bundleID;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "application")
	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	@XmlAttribute(name = "bundle")
	public String getBundleID() {
		return bundleID;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	/**
	 * Compares id, then application, then bundle, returning at the first field that differs. Two
	 * products with the same id but applications a and b are ordered by a against b, and 0 comes
	 * back only when all three fields match.
	 */
	public int compareTo(DiscoveredProduct o) {
		int r = CompareUtil.nullSafeCompare(id, o.id);
		if (r != 0)
			return r;
		r = CompareUtil.nullSafeCompare(applicationID, o.applicationID);
		if (r != 0)
			return r;
		return CompareUtil.nullSafeCompare(bundleID, o.bundleID);
	}
}
