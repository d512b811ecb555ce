/*
 * Writes a SoftwarePackVersionRevision as its toString text and reads it back with parseRevision.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRevision;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SoftwarePackVersionRevisionXmlAdapter extends
		XmlAdapter<String, SoftwarePackVersionRevision> {

	@Override
	public SoftwarePackVersionRevision unmarshal(String v) throws Exception {
		// Null and empty text both unmarshal to null, so an empty value means no revision.
		if (v != null && v.length() != 0)
			return SoftwarePackVersionRevision.parseRevision(v);
		return null;
	}

	@Override
	public String marshal(SoftwarePackVersionRevision v) throws Exception {
		if (v == null)
			return null;
		return v.toString();
	}

}
