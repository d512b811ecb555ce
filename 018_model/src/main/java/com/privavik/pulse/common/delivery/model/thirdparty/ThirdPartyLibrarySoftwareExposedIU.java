/*
 * Describes one unit a third-party library exposes: the title, description, catalog and access
 * flags, authorized group ids, image, and the extra units installed with it. Identity rests only
 * on the id, through compareTo and equals, so sorted sets and equality checks treat two entries
 * with the same id as the same unit.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class ThirdPartyLibrarySoftwareExposedIU extends ModelObject
		implements Comparable<ThirdPartyLibrarySoftwareExposedIU> {

	private String id;
	private String title;
	private String description;
	/**
	 * Catalog availability and restricted access are FlagValues, not booleans.
	 */
	private FlagValue catalogAvailable;
	private SortedSet<String> categories;
	private FlagValue restrictAccess;
	/**
	 * Group ids are serialized as "group-id" elements inside "authorized-groups".
	 */
	private SortedSet<String> authorizedIDs;
	private SizedImage image;
	private SortedSet<ThirdPartyLibrarySoftwareIncludedIU> includedIus;

	public ThirdPartyLibrarySoftwareExposedIU() {
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "catalog")
	public FlagValue getCatalogAvailable() {
		return catalogAvailable;
	}

	public void setCatalogAvailable(FlagValue catalogAvailable) {
		this.catalogAvailable = catalogAvailable;
	}

	@XmlElement(name = "image")
	public SizedImage getImage() {
		return image;
	}

	public void setImage(SizedImage image) {
		this.image = image;
	}

	/**
	 * Included units are serialized as "iu" elements wrapped in "alsoinclude".
	 */
	@XmlElementWrapper(name = "alsoinclude")
	@XmlElement(name = "iu")
	public SortedSet<ThirdPartyLibrarySoftwareIncludedIU> getIncludedIUs() {
		return includedIus;
	}

	public void setIncludedIUs(SortedSet<ThirdPartyLibrarySoftwareIncludedIU> includedIUs) {
		this.includedIus = includedIUs;
	}

	@XmlElementWrapper(name = "categories")
	@XmlElement(name = "category")
	public SortedSet<String> getCategories() {
		return categories;
	}

	public void setCategories(SortedSet<String> categories) {
		this.categories = categories;
	}

	@XmlElement(name = "restrict-access")
	public FlagValue getRestrictAccess() {
		return restrictAccess;
	}

	public void setRestrictAccess(FlagValue restrictAccess) {
		this.restrictAccess = restrictAccess;
	}

	@XmlElementWrapper(name = "authorized-groups")
	@XmlElement(name = "group-id")
	public SortedSet<String> getAuthorizedIDs() {
		return authorizedIDs;
	}

	public void setAuthorizedIDs(SortedSet<String> authorizedIDs) {
		this.authorizedIDs = authorizedIDs;
	}

	/**
	 * Reads and writes the same includedIus field as getIncludedIUs and setIncludedIUs, so a value
	 * set through either pair is seen through both.
	 */
	public SortedSet<ThirdPartyLibrarySoftwareIncludedIU> getIncludedIus() {
		return includedIus;
	}

	public void setIncludedIus(SortedSet<ThirdPartyLibrarySoftwareIncludedIU> includedIus) {
		this.includedIus = includedIus;
	}

	/**
	 * Compares ids with CompareUtil's null handling; all other fields are ignored.
	 */
	public int compareTo(ThirdPartyLibrarySoftwareExposedIU o) {
		if (this == o)
			return 0;
		return CompareUtil.nullSafeCompare(id, o.id);
	}

	/**
	 * Delegates to compareTo, so any two instances with equal ids are equal. A null argument fails
	 * the instanceof test and returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ThirdPartyLibrarySoftwareExposedIU)) {
			return false;
		}
		if (this.compareTo((ThirdPartyLibrarySoftwareExposedIU) obj) == 0) {
			return true;
		}
		return false;
	}
}
