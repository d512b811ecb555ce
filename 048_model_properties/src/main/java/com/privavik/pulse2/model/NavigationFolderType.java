package com.privavik.pulse2.model;

/**
 * The kinds of folders of a realm's navigation tree.
 */
public enum NavigationFolderType {
	ROOT, ACCOUNT, BROWSER, CUSTOM, GROUPS, MYPROFILES, NOTIFICATIONS, SHAREDWITHYOU, CATALOG
}
