/*
 * Holds a bundle id and version. Identifiers order by id and then by version, using plain string
 * comparison, so "9.0" sorts after "10.0". toString gives "id_version", the form used when hashing
 * sets of identifiers. fromXML reads the "id" and "version" attributes; DOM getAttribute returns
 * "" for a missing attribute. A null id or version throws NullPointerException in compareTo,
 * equals and hashCode.
 */
package com.privavik.pulse2.common.util;

import org.w3c.dom.Element;

/**
 * Immutable pair of bundle definition identifier and version.
 */
public class BundleIdentifier implements Comparable<BundleIdentifier> {

	private static final String VERSION = "version";

	private static final String ID = "id";

	private final String id;
	private final String version;

	public BundleIdentifier(String id, String version) {

		this.id = id;
		this.version = version;
	}

	public void fillElement(Element _reqElement) {
		_reqElement.setAttribute(ID, id);
		_reqElement.setAttribute(VERSION, version);
	}

	public static BundleIdentifier fromXML(Element _pluginElement) {
		String id = _pluginElement.getAttribute(ID);
		String version = _pluginElement.getAttribute(VERSION);
		return new BundleIdentifier(id, version);
	}

	@Override
	public String toString() {
		return id + '_' + version;
	}

	public int compareTo(BundleIdentifier other) {
		if (this == other)
			return 0;
		int cId = this.id.compareTo(other.id);
		if (cId != 0)
			return cId;
		return this.version.compareTo(other.version);
	}

	public String getId() {
		return id;
	}
	
	public String getVersion() {
		return version;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof BundleIdentifier) {
			BundleIdentifier other = (BundleIdentifier) obj;
			if (!this.id.equals(other.id))
				return false;
			return version.equals(other.version);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal identifiers always have equal hashes.
		return id.hashCode() * 19 + version.hashCode() * 149;
	}
}
