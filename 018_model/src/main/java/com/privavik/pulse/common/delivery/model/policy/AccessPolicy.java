/*
 * Maps an access policy to and from XML with JAXB and keeps it as a versioned model object, which
 * holds its own metadata path and can be reloaded from another copy. Most properties are optional
 * FlagValue or String values, and each FlagValue has a has-method that only checks whether the
 * value is present. The id is used three ways: it orders policies in compareTo, it forms the
 * relative path, and validate requires it. isExposed combines three of the flags. The background
 * image name is turned into a stream through the inherited content provider.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * ALPHABETICAL access order makes JAXB write the elements sorted by property name, so the element
 * order follows the property names and not the order of the fields here.
 */
@XmlRootElement(name = "access-policy")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/access-policies", nesting = 1, name = "access-policy.xml")
public class AccessPolicy extends VersionedModelObject implements
		Comparable<AccessPolicy> {

	/**
	 * Used as the sort key, as the folder under the metadata base, and as the one attribute that
	 * validate checks.
	 */
	private String id;

	private String title;

	/**
	 * Not counted by isExposed, unlike the portal and installer flags.
	 */
	private FlagValue availableOnLaunchpad;

	private FlagValue availableOnPortal;

	private FlagValue offlineInstaller;

	private FlagValue onlineInstaller;
	
	/**
	 * Nested element holding one optional flag per operating system, which shows up as the
	 * restrict-os element.
	 */
	private AccessPolicyRestrictOS restrictOS;

	private FlagValue listOnPortalHomePage;
	
	private FlagValue hideFromGroupPortalPages;
	
	private String installerWelcomeTitle;
	
	private String installerWelcomeMessage;
	
	private String installerBackgroundImage;
	
	private String installerBackgroundImageChecksum;
	
	private String shortcutPath;
	
	private String companyName;
	
	private FlagValue onlineInstallerOptimizeCPU;
	
	private String installerLicenseText;
	
	private String installerCopyrightText;
	
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Marked required for the XML schema only, so a missing id is caught when validate runs and
	 * not when the object is set.
	 */
	@XmlAttribute(required = true)
	public String getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(required = true)
	public String getTitle() {
		return title;
	}

	public void setAvailableOnLaunchpad(FlagValue availableOnLaunchpad) {
		this.availableOnLaunchpad = availableOnLaunchpad;
	}

	@XmlElement(name = "available-on-launchpad")
	public FlagValue getAvailableOnLaunchpad() {
		return availableOnLaunchpad;
	}

	/**
	 * Checks only that the element is present. A FlagValue that holds a negative value still makes
	 * this return true.
	 */
	public boolean hasAvailableOnLaunchpad() {
		return getAvailableOnLaunchpad() != null;
	}

	public void setAvailableOnPortal(FlagValue availableOnPortal) {
		this.availableOnPortal = availableOnPortal;
	}

	@XmlElement(name = "available-on-portal")
	public FlagValue getAvailableOnPortal() {
		return availableOnPortal;
	}

	public boolean hasAvailableOnPortal() {
		return getAvailableOnPortal() != null;
	}

	public void setOfflineInstaller(FlagValue offlineInstaller) {
		this.offlineInstaller = offlineInstaller;
	}

	@XmlElement(name = "offline-installer")
	public FlagValue getOfflineInstaller() {
		return offlineInstaller;
	}

	public boolean hasOfflineInstaller() {
		return getOfflineInstaller() != null;
	}

	public void setOnlineInstaller(FlagValue onlineInstaller) {
		this.onlineInstaller = onlineInstaller;
	}

	@XmlElement(name = "online-installer")
	public FlagValue getOnlineInstaller() {
		return onlineInstaller;
	}

	public boolean hasOnlineInstaller() {
		return getOnlineInstaller() != null;
	}

	public void setRestrictOS(AccessPolicyRestrictOS restrictOS) {
		this.restrictOS = restrictOS;
	}

	@XmlElement(name = "restrict-os")
	public AccessPolicyRestrictOS getRestrictOS() {
		return restrictOS;
	}
	
	public boolean hasRestrictOS() {
		return getRestrictOS() != null;
	}
	
	@Override
	public int compareTo(AccessPolicy o_) {
		if (this == o_) {
			return 0;
		}
		return CompareUtil.nullSafeCompare(getId(), o_.getId());
	}

	@Override
	public String getRelativeVCPathUnderBase() {
		return getId() + "/";
	}

	/**
	 * The XML name "list-on-portal-page" does not match the property name, so renaming either one
	 * breaks reading of XML that is already stored.
	 */
	@XmlElement(name = "list-on-portal-page")
	public FlagValue getListOnPortalHomePage() {
		return listOnPortalHomePage;
	}

	public void setListOnPortalHomePage(FlagValue onPortalHomePage) {
		this.listOnPortalHomePage = onPortalHomePage;
	}

	public boolean hasListOnPortalHomePage() {
		return getListOnPortalHomePage() != null;
	}
	
	@XmlElement(name = "hide-from-group-pages")
	public FlagValue getHideFromGroupPortalPages() {
		return hideFromGroupPortalPages;
	}

	public void setHideFromGroupPortalPages(FlagValue hideFromGroupPortalPages) {
		this.hideFromGroupPortalPages = hideFromGroupPortalPages;
	}
	
	public boolean hasHideFromGroupPortalPages() {
		return getHideFromGroupPortalPages() != null;
	}

	
	/**
	 * Uses a camelCase element name, unlike the hyphenated flag elements, and this name has to
	 * stay as it is to match existing files.
	 */
	@XmlElement(name = "welcomeTitle")
	public String getInstallerWelcomeTitle() {
		return installerWelcomeTitle;
	}

	public void setInstallerWelcomeTitle(String installerWelcomeTitle) {
		this.installerWelcomeTitle = installerWelcomeTitle;
	}
	
	@XmlElement(name = "welcomeMessage")
	public String getInstallerWelcomeMessage() {
		return installerWelcomeMessage;
	}

	public void setInstallerWelcomeMessage(String installerWelcomeMessage) {
		this.installerWelcomeMessage = installerWelcomeMessage;
	}
	
	/**
	 * Written as an XML attribute rather than an element, and so is the checksum below.
	 */
	@XmlAttribute(name = "backgroundImage")
	public String getInstallerBackgroundImage() {
		return installerBackgroundImage;
	}

	public void setInstallerBackgroundImage(String installerBackgroundImage) {
		this.installerBackgroundImage = installerBackgroundImage;
	}
	
	@XmlAttribute(name = "backgroundImageChecksum")
	public String getInstallerBackgroundImageChecksum() {
		return installerBackgroundImageChecksum;
	}

	public void setInstallerBackgroundImageChecksum(String installerBackgroundImageChecksum) {
		this.installerBackgroundImageChecksum = installerBackgroundImageChecksum;
	}
	
	/**
	 * Returns null when no image name is set and doesn't call the content provider. Otherwise it
	 * hands the name to getContentProvider().getStream and passes any IOException on. The caller
	 * owns the stream it gets back.
	 */
	public InputStream getInstallerBackgroundImageStream() throws IOException {
		if (installerBackgroundImage != null) {
			return getContentProvider().getStream(installerBackgroundImage);
		}
		return null;
	}
	
	@XmlAttribute(name = "shortcutPath")
	public String getShortcutPath() {
		return shortcutPath;
	}

	public void setShortcutPath(String shortcutPath) {
		this.shortcutPath = shortcutPath;
	}
	
	@XmlAttribute(name = "companyName")
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	
	@Override
	public void doReload(VersionedModelObject source_) {
		AccessPolicy other = (AccessPolicy) source_;
		this.title = other.title;
		this.availableOnLaunchpad = other.availableOnLaunchpad;
		this.availableOnPortal = other.availableOnPortal;
		this.offlineInstaller = other.offlineInstaller;
		this.onlineInstaller = other.onlineInstaller;
		this.restrictOS = other.restrictOS;
		// The deleted state comes from the source as well, so reloading from a deleted copy marks
		// this one deleted too.
		this.setDeleted(other.isDeleted());
		this.hideFromGroupPortalPages = other.hideFromGroupPortalPages;
		this.listOnPortalHomePage = other.listOnPortalHomePage;
		this.installerWelcomeTitle = other.installerWelcomeTitle;
		this.installerWelcomeMessage = other.installerWelcomeMessage;
		this.installerBackgroundImage = other.installerBackgroundImage;
		this.installerBackgroundImageChecksum = other.installerBackgroundImageChecksum;
		this.shortcutPath = other.shortcutPath;
		this.companyName = other.companyName;
		this.onlineInstallerOptimizeCPU = other.onlineInstallerOptimizeCPU;
		this.installerLicenseText = other.installerLicenseText;
		this.installerCopyrightText = other.installerCopyrightText;
	}
	
	/**
	 * Only the id is checked, and the first check that fails decides the returned status. A null
	 * title passes even though the XML attribute is marked required.
	 */
	public IStatus validate() {
		if (id == null) {
			return invalidAttribute("id");
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Checks presence only. For example, with onlineInstaller null, offlineInstaller null and a
	 * portal flag present, the result is true whatever value that flag holds.
	 */
	public boolean isExposed() {
		return hasOnlineInstaller() || hasOfflineInstaller() || hasAvailableOnPortal();
	}

	@XmlElement(name = "online-installer-optimize-cpu")
	public FlagValue getOnlineInstallerOptimizeCPU() {
		return onlineInstallerOptimizeCPU;
	}
	
	public void setOnlineInstallerOptimizeCPU(FlagValue onlineInstallerOptimizeCPU) {
		this.onlineInstallerOptimizeCPU = onlineInstallerOptimizeCPU;
	}
	
	public boolean hasOnlineInstallerOptimizeCPU() {
		return getOnlineInstallerOptimizeCPU() != null;
	}
	
	@XmlElement(name = "license-text")	
	public String getInstallerLicenseText() {
		return installerLicenseText;
	}

	public void setInstallerLicenseText(String installerLicenseText) {
		this.installerLicenseText = installerLicenseText;
	}
	
	@XmlElement(name = "copyright-text")	
	public String getInstallerCopyrightText() {
		return installerCopyrightText;
	}

	public void setInstallerCopyrightText(String installerCopyrightText) {
		this.installerCopyrightText = installerCopyrightText;
	}
}
