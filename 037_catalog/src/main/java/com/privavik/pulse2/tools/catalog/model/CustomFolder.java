package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A folder of a custom type in the navigation tree.
 */
public class CustomFolder {

	private String id;
	private String name;
	private int order;
	private boolean doNotExpand;
	private String summary;
	private String icon;
	private String customTypeId;
	private Set<AccountFolder> accounts;
	private Set<BrowserFolder> browsers;
	private Set<CustomFolder> customs;
	private Set<GroupsFolder> groups;
	private Set<MyProfilesFolder> myprofiles;
	private Set<NotificationsFolder> notifications;
	private Set<SharedWithYouFolder> sharedwithyous;
	private Set<BlueprintCatalogFolder> blueprintcatalogs;
	private Set<SoftwareCatalogFolder> softwarecatalogs;
	private VisibilityXML visibility;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isDoNotExpand() {
		return doNotExpand;
	}

	public void setDoNotExpand(boolean doNotExpand) {
		this.doNotExpand = doNotExpand;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCustomTypeId() {
		return customTypeId;
	}

	public void setCustomTypeId(String customTypeId) {
		this.customTypeId = customTypeId;
	}

	public Set<AccountFolder> getAccounts() {
		return accounts;
	}

	public void setAccounts(Set<AccountFolder> accounts) {
		this.accounts = accounts;
	}

	public Set<BrowserFolder> getBrowsers() {
		return browsers;
	}

	public void setBrowsers(Set<BrowserFolder> browsers) {
		this.browsers = browsers;
	}

	public Set<CustomFolder> getCustoms() {
		return customs;
	}

	public void setCustoms(Set<CustomFolder> customs) {
		this.customs = customs;
	}

	public Set<GroupsFolder> getGroups() {
		return groups;
	}

	public void setGroups(Set<GroupsFolder> groups) {
		this.groups = groups;
	}

	public Set<MyProfilesFolder> getMyprofiles() {
		return myprofiles;
	}

	public void setMyprofiles(Set<MyProfilesFolder> myprofiles) {
		this.myprofiles = myprofiles;
	}

	public Set<NotificationsFolder> getNotifications() {
		return notifications;
	}

	public void setNotifications(Set<NotificationsFolder> notifications) {
		this.notifications = notifications;
	}

	public Set<SharedWithYouFolder> getSharedwithyous() {
		return sharedwithyous;
	}

	public void setSharedwithyous(Set<SharedWithYouFolder> sharedwithyous) {
		this.sharedwithyous = sharedwithyous;
	}

	public Set<BlueprintCatalogFolder> getBlueprintcatalogs() {
		return blueprintcatalogs;
	}

	public void setBlueprintcatalogs(Set<BlueprintCatalogFolder> blueprintcatalogs) {
		this.blueprintcatalogs = blueprintcatalogs;
	}

	public Set<SoftwareCatalogFolder> getSoftwarecatalogs() {
		return softwarecatalogs;
	}

	public void setSoftwarecatalogs(Set<SoftwareCatalogFolder> softwarecatalogs) {
		this.softwarecatalogs = softwarecatalogs;
	}

	public VisibilityXML getVisibility() {
		return visibility;
	}

	public void setVisibility(VisibilityXML visibility) {
		this.visibility = visibility;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		accounts = CatalogToolsActivator.getAccountFolderExportSet();
		browsers = CatalogToolsActivator.getBrowserFolderExportSet();
		customs = CatalogToolsActivator.getCustomFolderExportSet();
		groups = CatalogToolsActivator.getGroupsFolderExportSet();
		myprofiles = CatalogToolsActivator.getMyProfilesFolderExportSet();
		notifications = CatalogToolsActivator.getNotificationsFolderExportSet();
		sharedwithyous = CatalogToolsActivator.getSharedWithYouFolderExportSet();
		blueprintcatalogs = CatalogToolsActivator.getBlueprintCatalogFolderExportSet();
		softwarecatalogs = CatalogToolsActivator.getSoftwareCatalogFolderExportSet();
	}
}
