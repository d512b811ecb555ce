/*
 * Converts an OSGi resolver VersionRange to and from its string form.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

public class VersionRangeXmlAdapter extends XmlAdapter<String, VersionRange> {

	@Override
	public VersionRange unmarshal(String v) throws Exception {
		// Null or empty text becomes VersionRange.emptyRange rather than null. Marshal maps
		// emptyRange back to null, so an empty range is left out of the XML.
		if (v != null && v.length() != 0)
			return new VersionRange(v);
		return VersionRange.emptyRange;
	}

	@Override
	public String marshal(VersionRange v) throws Exception {
		if (v != null && !VersionRange.emptyRange.equals(v))
			return v.toString();
		return null;
	}

}
