/*
 * Identifies one installable unit by id and OSGi version, carrying a label plus group and exposed
 * flags, all mapped to XML attributes. Instances are kept in sorted sets, so the ordering defined
 * by compareTo decides which entries count as duplicates.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class InstallableUnitID extends ModelObject implements Comparable<InstallableUnitID> {

	private String id;
	private String label;
	private Version version;
	private boolean group;
	private boolean exposed;

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The version goes through VersionXmlAdapter when converted to or from its XML attribute.
	 */
	@XmlAttribute
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute
	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	@XmlAttribute
	public boolean isExposed() {
		return exposed;
	}

	public void setExposed(boolean exposed) {
		this.exposed = exposed;
	}

	/**
	 * Compares by id and then by version, with nulls handled by CompareUtil; label, group and
	 * exposed are ignored. Two units that differ only in those fields compare as 0, so a TreeSet
	 * keeps only the first one added.
	 */
	public int compareTo(InstallableUnitID o) {
		if (this == o)
			return 0;
		int result = CompareUtil.nullSafeCompare(id, o.id);
		if (result != 0)
			return result;
		result = CompareUtil.nullSafeCompare(version, o.version);
		if (result != 0)
			return result;
		return 0;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("{").append(getId()).append(" ").append(getVersion()).append("}").toString();
	}
}
