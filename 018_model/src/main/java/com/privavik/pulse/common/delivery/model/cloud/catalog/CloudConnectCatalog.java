/*
 * Root of the catalog XML, bound by JAXB to a catalog element holding a categories wrapper of
 * category elements and an available-software wrapper of software elements. The setters fill these
 * lists when the XML is read, and the getters supply them when it is written.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import java.util.Set;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "catalog")
public class CloudConnectCatalog {

	/**
	 * Ordered by the category's compareTo, so two categories with equal name and id count as one.
	 */
	private SortedSet<CloudConnectCatalogCategory> categories;
	private Set<CloudConnectCatalogSoftware> software;

	@XmlElementWrapper(name = "categories")
	@XmlElement(name = "category")
	public SortedSet<CloudConnectCatalogCategory> getCategories() {
		return categories;
	}

	public void setCategories(SortedSet<CloudConnectCatalogCategory> categories) {
		this.categories = categories;
	}

	@XmlElementWrapper(name = "available-software")
	@XmlElement(name = "software")
	public Set<CloudConnectCatalogSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(Set<CloudConnectCatalogSoftware> software) {
		this.software = software;
	}

}
