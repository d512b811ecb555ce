package com.privavik.pulse2.tools.catalog.model;

import com.privavik.pulse2.tools.catalog.CatalogToolsActivator;
import java.util.Set;

/**
 * An account folder of the navigation tree.
 */
public class AccountFolder {

	private String id;
	private String name;
	private int order;
	private boolean doNotExpand;
	private String summary;
	private String icon;
	private Set<BrowserFolder> browsers;
	private Set<CustomFolder> customs;
	private Set<GroupsFolder> groups;
	private Set<NotificationsFolder> notifications;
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

	public VisibilityXML getVisibility() {
		return visibility;
	}

	public void setVisibility(VisibilityXML visibility) {
		this.visibility = visibility;
	}

	/** Sorted sets for the export (CatalogToolsActivator), one per kind of child. */
	public void initialize() {
		browsers = CatalogToolsActivator.getBrowserFolderExportSet();
		customs = CatalogToolsActivator.getCustomFolderExportSet();
		groups = CatalogToolsActivator.getGroupsFolderExportSet();
		notifications = CatalogToolsActivator.getNotificationsFolderExportSet();
	}
}
