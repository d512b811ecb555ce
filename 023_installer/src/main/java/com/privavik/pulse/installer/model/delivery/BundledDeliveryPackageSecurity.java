/*
 * Holds a package's security policy, answers the secure-catalog interfaces it implements, and
 * converts the policy to and from a DOM element. toXML writes flags, delay and frequency as
 * attributes, each end-user site as an end-user-site child, and the catalog as a software-catalog
 * child holding software and software-meta entries. fromXML reads these back and leaves the
 * catalog to readCatalog. Whether a catalog exists depends only on whether catalogSoftware is
 * null, and whether the featured list is auto-filled depends only on whether catalogSoftwareMeta
 * is null. So the points at which readCatalog creates each set decide what callers see.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The security policy settings that an installed package follows: end-user changes, expiration,
 * update checks and, for packages without a marketplace, the software catalog it may install
 * from. All settings are attributes of one element; the catalog is a child element.
 */
public class BundledDeliveryPackageSecurity implements SecureCatalogSoftwarePolicy, SecureCatalogSoftwareSet {

	private boolean endUserChangesEnabled;
	/**
	 * Site ids are kept in list order, one end-user-site child each. The list stays null when no
	 * site is read, and equals treats null and an empty list as different.
	 */
	private List<String> endUserChangesFrom;
	private boolean allowUseOnExpiration;
	/**
	 * In hours; -1 means updates are applied as the user desires, 0 immediately.
	 */
	private int updateApplicationDelay;
	private boolean endUserDropins;
	private boolean hideAdvancedUpdatesDialog;
	private BundledDeliveryUpdateCheckFrequency frequency;
	private boolean forceUptoDate;
	private boolean forceRestart;
	private boolean packageAdminEnabled;
	/**
	 * Written only when catalogSoftware is non-null; readCatalog reads a missing or unknown mode
	 * as INCLUDE_ITEMS_IN_SET.
	 */
	private SecureCatalogSoftwareSetMode catalogMode;
	/**
	 * Non-null exactly when the package has a catalog, even an empty one; hasSoftwareCatalog tests
	 * only this.
	 */
	private SortedSet<BundledDeliveryPackageSecurityCatalogSoftware> catalogSoftware;
	/**
	 * Null means the catalog lists no software metadata, which makes shouldAutoFillFeaturedList
	 * return true.
	 */
	private SortedSet<BundledDeliveryPackageSecurityCatalogSoftwareMeta> catalogSoftwareMeta;

	public void setEndUserChangesEnabled(boolean endUserChangesEnabled) {
		this.endUserChangesEnabled = endUserChangesEnabled;
	}

	public void setEndUserChangesFrom(List<String> endUserChangesFrom) {
		this.endUserChangesFrom = endUserChangesFrom;
	}

	public void setAllowUseOnExpiration(boolean allowUseOnExpiration) {
		this.allowUseOnExpiration = allowUseOnExpiration;
	}

	public void setUpdateApplicationDelay(int updateApplicationDelay) {
		this.updateApplicationDelay = updateApplicationDelay;
	}

	/**
	 * Returns the value stored by setUpdateApplicationDelay, so a delay of -1 written to XML reads
	 * back as -1 here.
	 */
	public int getUpdateApplicabilityDelay() {
		return updateApplicationDelay;
	}

	public boolean isEndUserDropins() {
		return endUserDropins;
	}

	public void setEndUserDropins(boolean endUserDropins) {
		this.endUserDropins = endUserDropins;
	}

	public void setHideAdvancedUpdatesDialog(boolean hideAdvancedUpdatesDialog) {
		this.hideAdvancedUpdatesDialog = hideAdvancedUpdatesDialog;
	}

	public void setFrequency(BundledDeliveryUpdateCheckFrequency frequency) {
		this.frequency = frequency;
	}

	public void setForceUptoDate(boolean forceUptoDate) {
		this.forceUptoDate = forceUptoDate;
	}

	public void setForceRestart(boolean forceRestart) {
		this.forceRestart = forceRestart;
	}

	public void setPackageAdminEnabled(boolean packageAdminEnabled) {
		this.packageAdminEnabled = packageAdminEnabled;
	}

	/**
	 * True when the package carries its own software catalog.
	 */
	@Override
	public boolean hasSoftwareCatalog() {
		return catalogSoftware != null;
	}

	@Override
	public SecureCatalogSoftwareSetMode getMode() {
		return catalogMode;
	}

	@Override
	public SortedSet<? extends SecureCatalogSoftware> getSoftwareForInclusionModeAsSCS() {
		return catalogSoftware;
	}

	/**
	 * The featured list is filled automatically unless the catalog lists its software metadata.
	 */
	@Override
	public boolean shouldAutoFillFeaturedList() {
		return catalogSoftwareMeta == null;
	}

	@Override
	public SortedSet<? extends SecureCatalogSoftwareMeta> getSoftwareMetaFromCatalog() {
		return catalogSoftwareMeta;
	}

	/**
	 * The catalog's listed software metadata is its manually featured software; null when it lists
	 * none. The result is a copy.
	 */
	public SortedSet<SecureCatalogSoftware> getSoftwareCatalogManuallyFeatured() {
		if (catalogSoftwareMeta == null)
			return null;
		return new TreeSet<SecureCatalogSoftware>(catalogSoftwareMeta);
	}

	public void toXML(Element node) {
		// Flags and the delay are always written. Frequency is written only when non-null, and
		// fromXML reads a missing frequency as DAILY, so a null frequency comes back as DAILY.
		node.setAttribute("end-user-changes", String.valueOf(endUserChangesEnabled));
		node.setAttribute("allow-use-on-expiration", String.valueOf(allowUseOnExpiration));
		node.setAttribute("update-delay", String.valueOf(updateApplicationDelay));
		node.setAttribute("end-user-dropins", String.valueOf(endUserDropins));
		node.setAttribute("hide-advanced-updates", String.valueOf(hideAdvancedUpdatesDialog));
		if (frequency != null)
			node.setAttribute("frequency", frequency.name());
		node.setAttribute("force-up-to-date", String.valueOf(forceUptoDate));
		node.setAttribute("force-restart", String.valueOf(forceRestart));
		node.setAttribute("package-admin", String.valueOf(packageAdminEnabled));
		if (endUserChangesFrom != null) {
			for (String site : endUserChangesFrom) {
				Element child = node.getOwnerDocument().createElement("end-user-site");
				child.setAttribute("id", site);
				node.appendChild(child);
			}
		}
		// Metadata is written only inside the catalog element, so when catalogSoftware is null no
		// metadata is written, and it reads back as null.
		if (catalogSoftware != null) {
			Element catalog = node.getOwnerDocument().createElement("software-catalog");
			node.appendChild(catalog);
			if (catalogMode != null)
				catalog.setAttribute("mode", catalogMode.name());
			for (BundledDeliveryPackageSecurityCatalogSoftware software : catalogSoftware) {
				Element child = node.getOwnerDocument().createElement("software");
				// The type is written by constant name because readCatalog restores it with
				// valueOf, which needs the exact name.
				child.setAttribute("type", software.getType().name());
				child.setAttribute("source", software.getSource());
				child.setAttribute("id", software.getId());
				catalog.appendChild(child);
			}
			if (catalogSoftwareMeta != null) {
				for (BundledDeliveryPackageSecurityCatalogSoftwareMeta meta : catalogSoftwareMeta) {
					Element child = node.getOwnerDocument().createElement("software-meta");
					child.setAttribute("type", meta.getType().name());
					child.setAttribute("source", meta.getSource());
					child.setAttribute("id", meta.getId());
					// Version.toString gives text that Version.parseVersion in readCatalog turns
					// back into an equal version.
					child.setAttribute("version", meta.getVersion().toString());
					catalog.appendChild(child);
				}
			}
		}
	}

	/**
	 * Flags are true only for the exact text "true"; a missing delay reads as 0 and a missing or
	 * unknown frequency as DAILY.
	 */
	public static BundledDeliveryPackageSecurity fromXML(Element node) {
		BundledDeliveryPackageSecurity result = new BundledDeliveryPackageSecurity();
		result.endUserChangesEnabled = "true".equals(node.getAttribute("end-user-changes"));
		result.allowUseOnExpiration = "true".equals(node.getAttribute("allow-use-on-expiration"));
		String delay = node.getAttribute("update-delay");
		// For example, update-delay="-1" parses to -1; a non-numeric value throws
		// NumberFormatException.
		result.updateApplicationDelay = delay.length() == 0 ? 0 : Integer.parseInt(delay);
		result.endUserDropins = "true".equals(node.getAttribute("end-user-dropins"));
		result.hideAdvancedUpdatesDialog = "true".equals(node.getAttribute("hide-advanced-updates"));
		// The default is set before the scan, so an absent or unrecognised name leaves DAILY.
		result.frequency = BundledDeliveryUpdateCheckFrequency.DAILY;
		for (BundledDeliveryUpdateCheckFrequency frequency : BundledDeliveryUpdateCheckFrequency.values()) {
			if (frequency.name().equals(node.getAttribute("frequency")))
				result.frequency = frequency;
		}
		result.forceUptoDate = "true".equals(node.getAttribute("force-up-to-date"));
		result.forceRestart = "true".equals(node.getAttribute("force-restart"));
		result.packageAdminEnabled = "true".equals(node.getAttribute("package-admin"));

		// Only direct element children are read; end-user sites are added in document order, and
		// each software-catalog child is handed to readCatalog.
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element))
				continue;
			Element element = (Element) child;
			if (element.getTagName().equals("end-user-site")) {
				if (result.endUserChangesFrom == null)
					result.endUserChangesFrom = new ArrayList<String>();
				result.endUserChangesFrom.add(element.getAttribute("id"));
			} else if (element.getTagName().equals("software-catalog")) {
				readCatalog(result, element);
			}
		}
		return result;
	}

	private static void readCatalog(BundledDeliveryPackageSecurity result, Element catalog) {
		// This default applies when the mode attribute is absent or names no constant.
		result.catalogMode = SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET;
		for (SecureCatalogSoftwareSetMode mode : SecureCatalogSoftwareSetMode.values()) {
			if (mode.name().equals(catalog.getAttribute("mode")))
				result.catalogMode = mode;
		}
		// Created even when the catalog has no software children, so a present software-catalog
		// element always makes hasSoftwareCatalog true.
		result.catalogSoftware = new TreeSet<BundledDeliveryPackageSecurityCatalogSoftware>();
		NodeList children = catalog.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element))
				continue;
			Element element = (Element) child;
			// This is evaluated for every child element before its tag is checked. Every element
			// inside the catalog must therefore carry a type that names a
			// SecureCatalogSoftwareType constant, or valueOf throws IllegalArgumentException.
			SecureCatalogSoftwareType type = SecureCatalogSoftwareType.valueOf(element.getAttribute("type"));
			if (element.getTagName().equals("software")) {
				BundledDeliveryPackageSecurityCatalogSoftware software = new BundledDeliveryPackageSecurityCatalogSoftware();
				software.setType(type);
				software.setSource(element.getAttribute("source"));
				software.setId(element.getAttribute("id"));
				result.catalogSoftware.add(software);
			} else if (element.getTagName().equals("software-meta")) {
				// Created only when a software-meta child is met, so a catalog without one leaves
				// the set null and the featured list auto-filled.
				if (result.catalogSoftwareMeta == null)
					result.catalogSoftwareMeta = new TreeSet<BundledDeliveryPackageSecurityCatalogSoftwareMeta>();
				BundledDeliveryPackageSecurityCatalogSoftwareMeta meta = new BundledDeliveryPackageSecurityCatalogSoftwareMeta();
				meta.setType(type);
				meta.setSource(element.getAttribute("source"));
				meta.setId(element.getAttribute("id"));
				meta.setVersion(Version.parseVersion(element.getAttribute("version")));
				result.catalogSoftwareMeta.add(meta);
			}
		}
	}

	/**
	 * Equal when every setting and the catalog are equal, so a changed policy is seen as an update.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BundledDeliveryPackageSecurity))
			return false;
		BundledDeliveryPackageSecurity other = (BundledDeliveryPackageSecurity) obj;
		// same() compares the nullable list and sets, and the sets compare by content through
		// their own equals.
		return endUserChangesEnabled == other.endUserChangesEnabled
				&& same(endUserChangesFrom, other.endUserChangesFrom)
				&& allowUseOnExpiration == other.allowUseOnExpiration
				&& updateApplicationDelay == other.updateApplicationDelay
				&& endUserDropins == other.endUserDropins
				&& hideAdvancedUpdatesDialog == other.hideAdvancedUpdatesDialog
				&& frequency == other.frequency
				&& forceUptoDate == other.forceUptoDate
				&& forceRestart == other.forceRestart
				&& packageAdminEnabled == other.packageAdminEnabled
				&& catalogMode == other.catalogMode
				&& same(catalogSoftware, other.catalogSoftware)
				&& same(catalogSoftwareMeta, other.catalogSoftwareMeta);
	}

	@Override
	public int hashCode() {
		// Hashes only the flag, the delay and the frequency, all of which equals compares, so
		// equal objects hash alike. For example, flag true, delay 2 and no frequency give 1 + 62 +
		// 0 = 63.
		return (endUserChangesEnabled ? 1 : 0) + 31 * updateApplicationDelay + (frequency == null ? 0 : 17 * frequency.ordinal());
	}

	private static boolean same(Object one, Object two) {
		return one == null ? two == null : one.equals(two);
	}
}
