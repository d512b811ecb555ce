/*
 * An optional add-on offered with a software entry, with id and name attributes and show-for and
 * exclude-from filter elements. Entries sort by name, then by id.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class CloudConnectCatalogOptionalSoftware implements
		Comparable<CloudConnectCatalogOptionalSoftware> {

	private String id;
	private String name;
	private SortedSet<CloudConnectCatalogFilter> showFor;
	private SortedSet<CloudConnectCatalogFilter> excludeFrom;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "show-for")
	public SortedSet<CloudConnectCatalogFilter> getShowFor() {
		return showFor;
	}

	public void setShowFor(SortedSet<CloudConnectCatalogFilter> showFor) {
		this.showFor = showFor;
	}

	@Override
	public int compareTo(CloudConnectCatalogOptionalSoftware o) {
		// Orders by name ignoring case, so alpha sorts before Beta, then breaks ties by id with
		// case counted. In a SortedSet, entries matching on both count as one.
		int result = name.compareToIgnoreCase(o.name);
		if (result != 0)
			return result;

		return id.compareTo(o.id);
	}

	@XmlElement(name = "exclude-from")
	public SortedSet<CloudConnectCatalogFilter> getExcludeFrom() {
		return excludeFrom;
	}

	public void setExcludeFrom(SortedSet<CloudConnectCatalogFilter> excludeFrom) {
		this.excludeFrom = excludeFrom;
	}

}
