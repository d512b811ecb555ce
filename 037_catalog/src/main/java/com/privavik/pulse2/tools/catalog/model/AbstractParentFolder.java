/*
 * Holds a navigation folder that can contain child folders of any of nine kinds, each kept in its
 * own set. The sets are plain bean properties. initialize fills all nine from
 * CatalogToolsActivator's export-set methods, so children added afterwards are kept in the sorted
 * order those sets give.
 */
package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * A folder of the navigation tree that may hold folders of every kind.
 */
public abstract class AbstractParentFolder extends AbstractFolder {

	/**
	 * Each child set stays null until a setter or initialize assigns it, so code reading a folder
	 * must allow for null.
	 */
	private Set<AccountFolder> accounts;
	private Set<BrowserFolder> browsers;
	private Set<CustomFolder> customs;
	private Set<GroupsFolder> groups;
	private Set<MyProfilesFolder> myprofiles;
	private Set<NotificationsFolder> notifications;
	private Set<SharedWithYouFolder> sharedwithyous;
	/**
	 * The two catalog sets hold catalog folders, which carry categories instead of further child
	 * folders.
	 */
	private Set<BlueprintCatalogFolder> blueprintcatalogs;
	private Set<SoftwareCatalogFolder> softwarecatalogs;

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

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		// Each assignment overwrites whatever a setter gave earlier. Call initialize before adding
		// children, or they are lost.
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
