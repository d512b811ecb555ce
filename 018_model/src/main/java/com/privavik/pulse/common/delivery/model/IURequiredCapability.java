/*
 * A p2 installable-unit requirement given by id, version range, namespace and filter. The getters
 * fill in defaults, so a missing range reads as emptyRange and a missing namespace as the p2 IU
 * namespace, and both are marshaled that way.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Represents the different IU requirements of an API definition.
 */
public class IURequiredCapability extends ModelObject implements Comparable<IURequiredCapability> {
	private static String DEFAULT_NAMESPACE = "org.eclipse.equinox.p2.iu";
	private String id;
	private VersionRange range;
	private String namespace;
	private String filter;

	public IURequiredCapability() {
	}

	public IURequiredCapability(String id, VersionRange range) {
		super();
		this.id = id;
		this.range = range;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(required = true)
	public String getId() {
		return id;
	}

	public void setRange(VersionRange range) {
		this.range = range;
	}

	@XmlAttribute
	@XmlJavaTypeAdapter(VersionRangeXmlAdapter.class)
	public VersionRange getRange() {
		if (range == null) {
			return VersionRange.emptyRange;
		} else {
			return range;
		}
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@XmlAttribute
	public String getNamespace() {
		if (namespace == null) {
			return DEFAULT_NAMESPACE;
		} else {
			return namespace;
		}
	}


	public void setFilter(String filter) {
		this.filter = filter;
	}
	@XmlAttribute
	public String getFilter() {
		return filter;
	}

	/**
	 * Compares by id only, so a sorted set keeps one requirement per id whatever its range or
	 * namespace.
	 */
	public int compareTo(IURequiredCapability other) {
		if (this == other) { return 0; }
		return CompareUtil.nullSafeCompare(this.getId(), other.getId());
	}


}
