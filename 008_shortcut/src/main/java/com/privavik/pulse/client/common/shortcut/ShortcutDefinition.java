package com.privavik.pulse.client.common.shortcut;

import java.io.File;
import java.util.Date;

import org.eclipse.equinox.p2.engine.IProfile;

/**
 * What one shortcut of an installed product looks like: its name, description and group, the
 * executable it starts (relative to the install directory, or absolute) with its arguments, and
 * its icon. The platform's shortcut services create it from this definition.
 */
public class ShortcutDefinition {

	private String name;
	private String description;
	private String group;
	private ShortcutType type;
	private String profileId;
	private String blueprintId;
	private File installDir;
	private String executablePath;
	private String arguments;
	private byte[] iconBytes;
	private Date iconPropLastModified;
	private File brandedIconFile;
	private File overriddenShortcutLocation;
	private String bundleJREDir;
	private String macIniPath;
	private boolean macCleanShowLocation;
	private boolean uninstallNeedArgs;

	public ShortcutDefinition() {
	}

	/**
	 * A shortcut of the product installed by profile: its install directory and profile id are the
	 * profile's.
	 *
	 * @param executablePath the executable the shortcut starts, relative to the install directory
	 */
	public ShortcutDefinition(String name, String description, IProfile profile, String executablePath,
			String group, byte[] iconBytes, Date iconPropLastModified, ShortcutType type) {
		this.name = name;
		this.description = description;
		this.installDir = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		this.profileId = profile.getProfileId();
		this.executablePath = executablePath;
		this.group = group;
		this.iconBytes = iconBytes;
		this.iconPropLastModified = iconPropLastModified;
		this.type = type;
	}

	/**
	 * The same as {@link #getExecutablePath()}.
	 */
	public String getRelativeExecutablePath() {
		return executablePath;
	}

	/**
	 * The same as {@link #getBlueprintId()}: the package whose shortcut this is.
	 */
	public String getPackageID() {
		return blueprintId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public ShortcutType getType() {
		return type;
	}

	public void setType(ShortcutType type) {
		this.type = type;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getBlueprintId() {
		return blueprintId;
	}

	public void setBlueprintId(String blueprintId) {
		this.blueprintId = blueprintId;
	}

	public File getInstallDir() {
		return installDir;
	}

	public void setInstallDir(File installDir) {
		this.installDir = installDir;
	}

	public String getExecutablePath() {
		return executablePath;
	}

	public void setExecutablePath(String executablePath) {
		this.executablePath = executablePath;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public byte[] getIconBytes() {
		return iconBytes;
	}

	public void setIconBytes(byte[] iconBytes) {
		this.iconBytes = iconBytes;
	}

	public Date getIconPropLastModified() {
		return iconPropLastModified;
	}

	public void setIconPropLastModified(Date iconPropLastModified) {
		this.iconPropLastModified = iconPropLastModified;
	}

	public File getBrandedIconFile() {
		return brandedIconFile;
	}

	public void setBrandedIconFile(File brandedIconFile) {
		this.brandedIconFile = brandedIconFile;
	}

	public File getOverriddenShortcutLocation() {
		return overriddenShortcutLocation;
	}

	public void setOverriddenShortcutLocation(File overriddenShortcutLocation) {
		this.overriddenShortcutLocation = overriddenShortcutLocation;
	}

	public String getBundleJREDir() {
		return bundleJREDir;
	}

	public void setBundleJREDir(String bundleJREDir) {
		this.bundleJREDir = bundleJREDir;
	}

	public String getMacIniPath() {
		return macIniPath;
	}

	public void setMacIniPath(String macIniPath) {
		this.macIniPath = macIniPath;
	}

	public boolean isMacCleanShowLocation() {
		return macCleanShowLocation;
	}

	public void setMacCleanShowLocation(boolean macCleanShowLocation) {
		this.macCleanShowLocation = macCleanShowLocation;
	}

	public boolean isUninstallNeedArgs() {
		return uninstallNeedArgs;
	}

	public void setUninstallNeedArgs(boolean uninstallNeedArgs) {
		this.uninstallNeedArgs = uninstallNeedArgs;
	}
}
