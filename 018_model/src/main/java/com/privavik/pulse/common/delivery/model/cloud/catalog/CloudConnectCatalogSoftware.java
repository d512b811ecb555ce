/*
 * A catalog software entry that binds to XML and also serves as a SecureCatalogSoftware. Its raw
 * id has the form prefix.source.rest, with library. or pack. as the prefix. getType, getSource and
 * getId each take one part of that id, and compareTo orders entries by those three parts.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

public class CloudConnectCatalogSoftware implements SecureCatalogSoftware,
		Comparable<SecureCatalogSoftware> {

	/**
	 * These prefixes decide the type and mark where the source segment begins in the raw id.
	 */
	private static final String PREFIX_LIBRARY = "library.";
	private static final String PREFIX_PACK = "pack.";

	private String id;
	private String name;
	private String description;
	private SortedSet<CloudConnectCatalogFilter> excludeFrom;
	private SortedSet<CloudConnectCatalogFilter> showFor;
	private SortedSet<CloudConnectCatalogCategory> categories;
	private SortedSet<CloudConnectCatalogOptionalSoftware> optionalSoftware;

	/**
	 * Holds the raw id from the XML attribute, while getId returns only its tail.
	 */
	@XmlAttribute(name = "id")
	public String getSoftwareId() {
		return id;
	}

	public void setSoftwareId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "exclude-from")
	public SortedSet<CloudConnectCatalogFilter> getExcludeFrom() {
		return excludeFrom;
	}

	public void setExcludeFrom(SortedSet<CloudConnectCatalogFilter> excludeFrom) {
		this.excludeFrom = excludeFrom;
	}

	@XmlElement(name = "show-for")
	public SortedSet<CloudConnectCatalogFilter> getShowFor() {
		return showFor;
	}

	public void setShowFor(SortedSet<CloudConnectCatalogFilter> showFor) {
		this.showFor = showFor;
	}

	@XmlElementWrapper(name = "software-categories")
	@XmlElement(name = "software-category")
	public SortedSet<CloudConnectCatalogCategory> getCategories() {
		return categories;
	}

	public void setCategories(SortedSet<CloudConnectCatalogCategory> categories) {
		this.categories = categories;
	}

	@XmlElement(name = "optional")
	public SortedSet<CloudConnectCatalogOptionalSoftware> getOptionalSoftware() {
		return optionalSoftware;
	}

	public void setOptionalSoftware(
			SortedSet<CloudConnectCatalogOptionalSoftware> optionalSoftware) {
		this.optionalSoftware = optionalSoftware;
	}

	public void setId(String id) {

	}

	/**
	 * Marked transient so that only getSoftwareId maps the id attribute.
	 */
	@Override
	@XmlTransient
	public String getId() {
		// Returns the text after the dot that ends the source segment; the search for that dot
		// starts one character past the prefix. For library.abc.foo the dot is at index 11, giving
		// foo. For pack.core.editor it is at index 9, giving editor. An id with neither prefix
		// gives null.
		if (getSoftwareId().startsWith(PREFIX_LIBRARY)) {
			int sourceEnd = getSoftwareId().indexOf('.',
					PREFIX_LIBRARY.length() + 1);
			return getSoftwareId().substring(sourceEnd + 1);
		} else if (getSoftwareId().startsWith(PREFIX_PACK)) {
			int sourceEnd = getSoftwareId().indexOf('.',
					PREFIX_PACK.length() + 1);
			return getSoftwareId().substring(sourceEnd + 1);
		} else {
			return null;
		}
	}

	@Override
	public SecureCatalogSoftwareType getType() {
		// A null id, or any id not starting with library., counts as pack-exposed software.
		return id != null && id.startsWith(PREFIX_LIBRARY) ? SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY
				: SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE;
	}

	@Override
	public String getSource() {
		// Returns the segment between the prefix and the next dot: library.abc.foo gives abc, and
		// pack.core.editor gives core.
		if (id.startsWith(PREFIX_LIBRARY)) {
			int sourceEnd = id.indexOf('.', PREFIX_LIBRARY.length() + 1);
			return id.substring(PREFIX_LIBRARY.length(), sourceEnd);
		} else if (id.startsWith(PREFIX_PACK)) {
			int sourceEnd = id.indexOf('.', PREFIX_PACK.length() + 1);
			return id.substring(PREFIX_PACK.length(), sourceEnd);
		} else {
			return null;
		}
	}

	public void setInstalls(Integer installs) {

	}

	/**
	 * Always reports 0 and is left out of the XML; setInstalls stores nothing.
	 */
	@XmlTransient
	public Integer getInstalls() {
		return 0;
	}

	public void setInstallsRecent(Integer installsRecent) {

	}

	@XmlTransient
	public Integer getInstallsRecent() {
		return 0;
	}

	@Override
	public int compareTo(SecureCatalogSoftware o) {
		if (this == o)
			return 0;

		// Orders by type in enum declaration order, then by source, then by the id tail, with
		// case-sensitive string comparisons.
		int result = getType().compareTo(o.getType());
		if (result != 0)
			return result;

		result = getSource().compareTo(o.getSource());
		if (result != 0)
			return result;

		return getId().compareTo(o.getId());
	}

	@Override
	public String toString() {
		return name;
	}

}
