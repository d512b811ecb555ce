/*
 * Names a bundle found to hold a splash image, written as one XML attribute and ordered for sorted
 * sets.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A bundle holding a splash.bmp at its root.
 */
public class DiscoveredSplashBundle implements Comparable<DiscoveredSplashBundle> {

	private String bundleID;

	public DiscoveredSplashBundle() {
	}

	public DiscoveredSplashBundle(String bundleID) {
		this.bundleID = bundleID;
	}

	@XmlAttribute(name = "bundle")
	public String getBundleID() {
		return bundleID;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	public int compareTo(DiscoveredSplashBundle o) {
		// The bundle id alone decides the order and equality, so a sorted set keeps one entry per
		// bundle id.
		return CompareUtil.nullSafeCompare(bundleID, o.bundleID);
	}
}
