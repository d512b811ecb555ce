/*
 * Holds an account folder of the navigation tree. It takes only browser, custom, groups and
 * notifications folders as children, with no account or catalog folders beneath it. It extends
 * AbstractFolder directly, so it has its own initialize.
 */
package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * An account folder of the navigation tree.
 */
public class AccountFolder extends AbstractFolder {

	/**
	 * The sets stay null until a setter or initialize assigns them.
	 */
	private Set<BrowserFolder> browsers;
	private Set<CustomFolder> customs;
	private Set<GroupsFolder> groups;
	private Set<NotificationsFolder> notifications;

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

	public Set<NotificationsFolder> getNotifications() {
		return notifications;
	}

	public void setNotifications(Set<NotificationsFolder> notifications) {
		this.notifications = notifications;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		// Overwrites any sets given earlier by setters, so call it before adding children.
		browsers = CatalogToolsActivator.getBrowserFolderExportSet();
		customs = CatalogToolsActivator.getCustomFolderExportSet();
		groups = CatalogToolsActivator.getGroupsFolderExportSet();
		notifications = CatalogToolsActivator.getNotificationsFolderExportSet();
	}
}
