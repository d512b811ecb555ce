/*
 * A show-for or exclude-from condition: a base attribute plus comma-separated flavors and version
 * attributes, each turned by its adapter into a sorted set.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class CloudConnectCatalogFilter implements
		Comparable<CloudConnectCatalogFilter> {

	private String base;
	private SortedSet<String> flavors;
	private SortedSet<Version> versions;

	@XmlAttribute(name = "base")
	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	@XmlJavaTypeAdapter(CloudConnectCatalogFlavorXmlAdapter.class)
	@XmlAttribute(name = "flavors")
	public SortedSet<String> getFlavors() {
		return flavors;
	}

	public void setFlavors(SortedSet<String> flavors) {
		this.flavors = flavors;
	}

	@XmlJavaTypeAdapter(CloudConnectCatalogVersionXmlAdapter.class)
	@XmlAttribute(name = "version")
	public SortedSet<Version> getVersions() {
		return versions;
	}

	public void setVersions(SortedSet<Version> versions) {
		this.versions = versions;
	}

	@Override
	public int compareTo(CloudConnectCatalogFilter o) {
		if (this == o)
			return 0;

		int result = CompareUtil.nullSafeCompare(base, o.base);
		if (result != 0)
			return result;

		// Sets are compared by their string form, so a null set reads as the text null. For
		// TreeSets, {a, b} becomes [a, b], which sorts before [b]. Filters equal on base, flavors
		// and versions collapse into one entry of a SortedSet.
		result = CompareUtil.nullSafeCompare(String.valueOf(flavors),
				String.valueOf(o.flavors));
		if (result != 0)
			return result;

		result = CompareUtil.nullSafeCompare(String.valueOf(versions),
				String.valueOf(o.versions));
		if (result != 0)
			return result;

		return 0;
	}

}
