/*
 * One catalog category, read from XML as id and name attributes, an entries wrapper of software
 * elements, and show-for filter elements. Categories sort by name, and names with a fixed prefix
 * come first. toString returns the name, so a category displays as its label.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class CloudConnectCatalogCategory implements
		Comparable<CloudConnectCatalogCategory> {

	private String id;
	private String name;
	private List<CloudConnectCatalogSoftware> categorySoftware;
	private SortedSet<CloudConnectCatalogFilter> showFor;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Unlike the sorted sets elsewhere, these entries are a List, which keeps the document order
	 * and any repeated software.
	 */
	@XmlElementWrapper(name = "entries")
	@XmlElement(name = "software")
	public List<CloudConnectCatalogSoftware> getCategorySoftware() {
		return categorySoftware;
	}

	public void setCategorySoftware(
			List<CloudConnectCatalogSoftware> categorySoftware) {
		this.categorySoftware = categorySoftware;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * When both names are non-null, a name starting with the checked prefix sorts before one that
	 * does not. Otherwise the order falls to nullSafeCompare on name, then on id. In a sorted set,
	 * categories equal on both count as one entry.
	 */
	public int compareTo(CloudConnectCatalogCategory c) {
		if (name != null && c.name != null) {
			if (name.startsWith("MyEclipse")
					&& !c.getName().startsWith("MyEclipse"))
				return -1;
			if (!name.startsWith("MyEclipse")
					&& c.getName().startsWith("MyEclipse"))
				return 1;
		}

		int result = CompareUtil.nullSafeCompare(name, c.getName());
		if (result != 0)
			return result;

		return CompareUtil.nullSafeCompare(id, c.getId());
	}

	@XmlElement(name = "show-for")
	public SortedSet<CloudConnectCatalogFilter> getShowFor() {
		return showFor;
	}

	public void setShowFor(SortedSet<CloudConnectCatalogFilter> showFor) {
		this.showFor = showFor;
	}
}
