/*
 * Holds the legacy end-user catalog settings of a security policy for JAXB binding: an inclusion
 * mode, two flags and two sorted software sets. The flags are FlagValue objects whose presence
 * alone means on, as isDisabled and hasManuallyFeatureSoftwareOnly show.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class LegacySecurityPolicyEndUserFromCatalog extends ModelObject {

	/**
	 * Chooses whether the software set lists items to exclude or to include; it is bound as the
	 * mode attribute through the setter.
	 */
	public static enum InclusionMode {
		EXCLUDE_ITEMS_IN_SET, INCLUDE_ITEMS_IN_SET
	};

	private FlagValue disabled;
	private InclusionMode mode;
	private FlagValue manualFeaturedSoftwareOnly;
	/**
	 * Bound inside a softwareset wrapper with one software element per entry; as a SortedSet, it
	 * keeps entries in its sort order.
	 */
	private SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> catalogSoftwareSet;
	private SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> featuredSoftware;

	/**
	 * @return inclusion mode type
	 */
	public InclusionMode getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            the inclusion mode to set
	 */
	@XmlAttribute(name = "mode")
	public void setMode(InclusionMode mode) {
		this.mode = mode;
	}

	/**
	 * @return a sorted set of software
	 */
	@XmlElementWrapper(name = "softwareset")
	@XmlElement(name = "software")
	public SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> getCatalogSoftwareSet() {
		return catalogSoftwareSet;
	}

	/**
	 * @param catalogSoftwareSet
	 *            the catalogSoftwareSet to set
	 */
	public void setCatalogSoftwareSet(
			SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> catalogSoftwareSet) {
		this.catalogSoftwareSet = catalogSoftwareSet;
	}


	public FlagValue getDisabled() {
		return disabled;
	}

	public void setDisabled(FlagValue disabled) {
		this.disabled = disabled;
	}

	/**
	 * True for any non-null flag object, whatever its contents; only null means off.
	 */
	public boolean isDisabled() {
		if(disabled != null) {
			return true;
		} else {
			return false;
		}
	}

	@XmlElement(name = "manuallyfeaturesoftware")
	public FlagValue getManuallyFeatureSoftwareOnly() {
		return manualFeaturedSoftwareOnly;
	}

	public void setManuallyFeatureSoftwareOnly(FlagValue manual) {
		manualFeaturedSoftwareOnly = manual;
	}

	/**
	 * Follows the same presence rule as isDisabled: any non-null flag means manual featuring only.
	 */
	public boolean hasManuallyFeatureSoftwareOnly() {
		if(manualFeaturedSoftwareOnly != null) {
			return true;
		} else {
			return false;
		}
	}

	public SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> getManuallyFeaturedSoftwareSet() {
		return featuredSoftware;
	}

	/**
	 * Annotated on the setter, so the featured set binds inside a featuredset wrapper with
	 * software elements, like the catalog set.
	 */
	@XmlElementWrapper(name = "featuredset")
	@XmlElement(name = "software")
	public void setManuallyFeaturedSoftwareSet(SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> other) {
		featuredSoftware = other;
	}
}
