/*
 * Models one component of a pack version, identified, ordered and compared by id alone, with
 * optional branding, requirements, filters and string parameters. It keeps a link to its owning
 * pack version and hands that same version, not itself, to its branding as the branding's parent.
 * The branding can then load images through the version. setBranding and setParent each propagate
 * the link, so either may be called first.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class SoftwarePackVersionComponent extends ModelObject
		implements Comparable<SoftwarePackVersionComponent> {

	public static final String SHOW_IN_COMPONENTS_LIST = "show.in.components.list";

	private String id;
	private SoftwarePackVersionBranding branding;
	private SoftwarePackVersionComponentRequirements requirements;
	private SoftwarePackVersion parent;
	private SortedMap<String, String> parameters;
	private SoftwarePackVersionComponentFiltersContainer filters;

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(required = true)
	public String getId() {
		return this.id;
	}

	@XmlElement(name = "filters")
	public SoftwarePackVersionComponentFiltersContainer getFilters() {
		return filters;
	}

	public void setFilters(SoftwarePackVersionComponentFiltersContainer filters) {
		this.filters = filters;
	}

	/**
	 * The branding is parented only when this component already knows its version; otherwise
	 * setParent does it later.
	 */
	public void setBranding(SoftwarePackVersionBranding branding) {
		this.branding = branding;
		if (this.branding != null && parent != null) {
			this.branding.setParent(parent);
		}
	}

	public SoftwarePackVersionBranding getBranding() {
		return this.branding;
	}

	public void setRequirements(
			SoftwarePackVersionComponentRequirements requirements) {
		this.requirements = requirements;
	}

	public SoftwarePackVersionComponentRequirements getRequirements() {
		return this.requirements;
	}

	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	@XmlElement(name = "parameters")
	public SortedMap<String, String> getParameters() {
		return this.parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Creates a sorted map on first write; getParameter returns null both when the key is absent
	 * and when no map exists.
	 */
	public void setParameter(String key, String value) {
		SortedMap<String, String> map = getParameters();
		if (map == null) {
			map = new TreeMap<String, String>();
			setParameters(map);
		}
		map.put(key, value);
	}

	public String getParameter(String key) {
		SortedMap<String, String> map = getParameters();
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	/**
	 * Ordering uses only the id; for example components b and a sort as a, b whatever their
	 * branding or parameters hold.
	 */
	public int compareTo(SoftwarePackVersionComponent other) {
		if (this == other) {
			return 0;
		}
		return CompareUtil.nullSafeCompare(this.id, other.id);
	}

	/**
	 * Matches compareTo: two components are equal when their ids compare as equal through
	 * nullSafeCompare, whatever the other fields hold.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SoftwarePackVersionComponent)) {
			return false;
		} else {
			return CompareUtil.nullSafeCompare(id,
					((SoftwarePackVersionComponent) obj).getId()) == 0;
		}
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public void setParent(SoftwarePackVersion pack) {
		this.parent = pack;
		if (this.branding != null)
			this.branding.setParent(pack);
	}

	@XmlTransient
	public SoftwarePackVersion getParent() {
		return this.parent;
	}
}
