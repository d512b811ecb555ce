/*
 * A plain holder of values: each field is read and written only through its own getter and setter,
 * with no checks, so null or empty text is stored just as given. It is passed to
 * IShortcutServices.registerAddRemove and handed back by getAddRemoveDefinition.
 * AbstractShortcutServices ignores it in registerAddRemove and returns null from
 * getAddRemoveDefinition.
 */
package com.privavik.pulse.client.common.shortcut;

/**
 * An entry of the system's list of installed programs (Windows' Add/Remove Programs): the key
 * suffix that names it and the values it shows. A version of -1 is not set.
 */
public class AddRemoveDefinition {

	/**
	 * Matched against the keySuffix that callers pass to unregisterAddRemove and
	 * getAddRemoveDefinition; nothing in this class checks it.
	 */
	private String keySuffix;
	private String displayName;
	private String displayIcon;
	private String uninstallPath;
	private String installPath;
	private String publisher;
	private String displayVersion;
	private String helpLink;
	private String helpTelephone;
	private String readmeLocation;
	private String comments;
	private String urlInfoAbout;
	/**
	 * Starts at -1 rather than 0, so a major version that was never set can be told apart from
	 * version 0. setVersionMajor accepts any int, negatives included.
	 */
	private int versionMajor = -1;
	/**
	 * Defaults to -1 on its own, apart from versionMajor, so either version can be set without the
	 * other.
	 */
	private int versionMinor = -1;

	public String getKeySuffix() {
		return keySuffix;
	}

	public void setKeySuffix(String keySuffix) {
		this.keySuffix = keySuffix;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayIcon() {
		return displayIcon;
	}

	public void setDisplayIcon(String displayIcon) {
		this.displayIcon = displayIcon;
	}

	public String getUninstallPath() {
		return uninstallPath;
	}

	public void setUninstallPath(String uninstallPath) {
		this.uninstallPath = uninstallPath;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getDisplayVersion() {
		return displayVersion;
	}

	public void setDisplayVersion(String displayVersion) {
		this.displayVersion = displayVersion;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}

	public String getHelpTelephone() {
		return helpTelephone;
	}

	public void setHelpTelephone(String helpTelephone) {
		this.helpTelephone = helpTelephone;
	}

	public String getReadmeLocation() {
		return readmeLocation;
	}

	public void setReadmeLocation(String readmeLocation) {
		this.readmeLocation = readmeLocation;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getUrlInfoAbout() {
		return urlInfoAbout;
	}

	public void setUrlInfoAbout(String urlInfoAbout) {
		this.urlInfoAbout = urlInfoAbout;
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
	}
}
