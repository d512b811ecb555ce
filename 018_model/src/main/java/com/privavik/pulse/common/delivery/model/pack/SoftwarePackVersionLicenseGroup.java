package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.SortedMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A license group a pack version offers, by id, with its parameters (e.g. license.group).
 * Ordered by id.
 */
public class SoftwarePackVersionLicenseGroup extends ModelObject implements Comparable<SoftwarePackVersionLicenseGroup> {

	private String id;
	private SortedMap<String, String> parameters;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	@XmlElement(name = "parameters")
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Null when the group has no parameters or none with this key.
	 */
	public String getParameter(String key) {
		if (parameters == null)
			return null;
		return parameters.get(key);
	}

	@Override
	public int compareTo(SoftwarePackVersionLicenseGroup other) {
		if (this == other)
			return 0;
		return CompareUtil.nullSafeCompare(id, other.id);
	}
}
