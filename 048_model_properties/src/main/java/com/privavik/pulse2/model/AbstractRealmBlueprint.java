package com.privavik.pulse2.model;

import java.util.LinkedHashMap;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.eclipse.maynstall.common.type.MetaData;

/**
 * What the kinds of realm blueprints share: the software they install (required capabilities),
 * their catalog entry and the settings the installer takes from them.
 */
public abstract class AbstractRealmBlueprint implements IRealmBlueprint {

	private int id;
	private String catalogID;
	private String title;
	private String version;
	private String provider;
	private String audience;
	private String license;
	private boolean freelance;
	private String description;
	private MetaData dataXML;
	private String programGroupName;
	private String workspaceName;
	private String publicVersion;
	private RealmIcon icon;
	private int epicID;
	private String productID;
	private String productBundle;
	private String requiredPulseVersionRange;
	private boolean bypassFreelance;
	private boolean dynamic;
	private String filter;
	private Set<String> folderIds = new LinkedHashSet<String>();
	private Set<String> initialExtraSoftwareIds = new LinkedHashSet<String>();
	private Set<ExcludedLicense> excludedLicenses = new LinkedHashSet<ExcludedLicense>();
	private Map<String, String> properties = new LinkedHashMap<String, String>();
	private RealmUpdateSiteSet additionalUpdateSites;
	private Set<RealmCategory> categories = new LinkedHashSet<RealmCategory>();
	private Set<RealmBlueprintRequiredCapability> requiredCapabilities = new LinkedHashSet<RealmBlueprintRequiredCapability>();
	private Realm realm;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCatalogID() {
		return catalogID;
	}

	public void setCatalogID(String catalogID) {
		this.catalogID = catalogID;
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

	public String getProgramGroupName() {
		return programGroupName;
	}

	public void setProgramGroupName(String programGroupName) {
		this.programGroupName = programGroupName;
	}

	public String getWorkspaceName() {
		return workspaceName;
	}

	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}

	public String getPublicVersion() {
		return publicVersion;
	}

	public void setPublicVersion(String publicVersion) {
		this.publicVersion = publicVersion;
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

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getProductBundle() {
		return productBundle;
	}

	public void setProductBundle(String productBundle) {
		this.productBundle = productBundle;
	}

	public String getRequiredPulseVersionRange() {
		return requiredPulseVersionRange;
	}

	public void setRequiredPulseVersionRange(String requiredPulseVersionRange) {
		this.requiredPulseVersionRange = requiredPulseVersionRange;
	}

	public boolean isBypassFreelance() {
		return bypassFreelance;
	}

	public void setBypassFreelance(boolean bypassFreelance) {
		this.bypassFreelance = bypassFreelance;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public Set<String> getFolderIds() {
		return folderIds;
	}

	public void setFolderIds(Set<String> folderIds) {
		this.folderIds = folderIds;
	}

	public Set<String> getInitialExtraSoftwareIds() {
		return initialExtraSoftwareIds;
	}

	public void setInitialExtraSoftwareIds(Set<String> initialExtraSoftwareIds) {
		this.initialExtraSoftwareIds = initialExtraSoftwareIds;
	}

	public Set<ExcludedLicense> getExcludedLicenses() {
		return excludedLicenses;
	}

	public void setExcludedLicenses(Set<ExcludedLicense> excludedLicenses) {
		this.excludedLicenses = excludedLicenses;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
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

	public Set<RealmBlueprintRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	public void setRequiredCapabilities(Set<RealmBlueprintRequiredCapability> requiredCapabilities) {
		this.requiredCapabilities = requiredCapabilities;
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

	public boolean bypassFreelanceEnforcement() {
		return bypassFreelance;
	}

	/** Every unit the blueprint requires. */
	public Set<RealmBlueprintRequiredCapability> getAllRequiredCapabilities() {
		return requiredCapabilities;
	}

	/** The URIs of the blueprint's additional update sites. */
	public Set<URI> getUpdateSiteURIs() {
		Set<URI> uris = new LinkedHashSet<URI>();
		if (additionalUpdateSites != null)
			uris.addAll(additionalUpdateSites.getUpdateSiteURIs());
		return uris;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
