/*
 * Holds the catalog data shared by realm software and realm blueprints as a mutable bean with no
 * logic beyond field access. The realm field points back to the owning realm, and the additional
 * update sites feed AbstractRealmBlueprint.getUpdateSiteURIs, which treats a null set as empty.
 * The collections start as empty insertion-ordered sets and are returned live.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;
import org.eclipse.maynstall.common.type.MetaData;

/**
 * What realm software and realm blueprints share: their catalog entry (title, provider, audience,
 * licence, description, icon), the licences they exclude, their update sites and categories, and
 * their realm.
 */
public abstract class AbstractRealmCatalogEntry {

	/**
	 * Primitive, so 0 until set; an unset id cannot be told apart from an id of 0.
	 */
	private int id;
	private String title;
	private String provider;
	private String audience;
	private String license;
	/**
	 * One flag read by both isFreelance and requiresFreelance.
	 */
	private boolean freelance;
	private String description;
	/**
	 * Opaque metadata object, also exposed through IRealmBlueprint.getDataXML for blueprints.
	 */
	private MetaData dataXML;
	private RealmIcon icon;
	/**
	 * Primitive, defaulting to 0 like id.
	 */
	private int epicID;
	/**
	 * A raw range string; nothing here parses or checks it.
	 */
	private String requiredPulseVersionRange;
	private Set<ExcludedLicense> excludedLicenses = new LinkedHashSet<ExcludedLicense>();
	/**
	 * Null until set, unlike the two collection fields, which start empty.
	 */
	private RealmUpdateSiteSet additionalUpdateSites;
	private Set<RealmCategory> categories = new LinkedHashSet<RealmCategory>();
	/**
	 * Set separately from Realm's software and blueprint sets; neither side updates the other.
	 */
	private Realm realm;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public boolean isFreelance() {
		return freelance;
	}

	public void setFreelance(boolean freelance) {
		this.freelance = freelance;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MetaData getDataXML() {
		return dataXML;
	}

	public void setDataXML(MetaData dataXML) {
		this.dataXML = dataXML;
	}

	public RealmIcon getIcon() {
		return icon;
	}

	public void setIcon(RealmIcon icon) {
		this.icon = icon;
	}

	public int getEpicID() {
		return epicID;
	}

	public void setEpicID(int epicID) {
		this.epicID = epicID;
	}

	public String getRequiredPulseVersionRange() {
		return requiredPulseVersionRange;
	}

	public void setRequiredPulseVersionRange(String requiredPulseVersionRange) {
		this.requiredPulseVersionRange = requiredPulseVersionRange;
	}

	public Set<ExcludedLicense> getExcludedLicenses() {
		return excludedLicenses;
	}

	public void setExcludedLicenses(Set<ExcludedLicense> excludedLicenses) {
		this.excludedLicenses = excludedLicenses;
	}

	public RealmUpdateSiteSet getAdditionalUpdateSites() {
		return additionalUpdateSites;
	}

	public void setAdditionalUpdateSites(RealmUpdateSiteSet additionalUpdateSites) {
		this.additionalUpdateSites = additionalUpdateSites;
	}

	public Set<RealmCategory> getCategories() {
		return categories;
	}

	public void setCategories(Set<RealmCategory> categories) {
		this.categories = categories;
	}

	public Realm getRealm() {
		return realm;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	public boolean requiresFreelance() {
		return freelance;
	}
}
