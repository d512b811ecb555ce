/*
 * Converts an OSGi Version to and from text via parseVersion and toString.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.osgi.framework.Version;

public class VersionXmlAdapter extends XmlAdapter<String, Version> {

	@Override
	public Version unmarshal(String v) throws Exception {
		// Null or empty text yields null, not Version.emptyVersion, so an absent value stays
		// absent after unmarshalling.
		if (v != null && v.length() != 0)
			return Version.parseVersion(v);
		return null;
	}

	@Override
	public String marshal(Version v) throws Exception {
		if (v == null)
			return null;
		return v.toString();
	}
}
