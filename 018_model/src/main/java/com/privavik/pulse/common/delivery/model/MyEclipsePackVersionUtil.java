/*
 * Helpers that decide license and platform rules for pack versions of one family. They decide
 * whether a version is unified, which needs the family to match and a major version of 13 or more.
 * They decide whether automatic license inclusion is skipped, through a system property or a
 * package property. They also decide whether a component's OSGi LDAP filters admit a package's
 * license or a target OS and architecture. Filter checks build a small property dictionary and
 * match it case-sensitively, and a missing filter at any level means the component is allowed.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionIncludedLicense;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Filter;
import org.osgi.framework.Version;

public class MyEclipsePackVersionUtil {
	
	private static String INDIVIDUAL_LICENSE_ID = "MyEclipse Bling";
	private static final String MYECLIPSE_FAMILY = "myeclipse";
	
	/**
	 * Builds a new included-license entry with the fixed individual license id on each call, and
	 * attaches it to the given package as its parent.
	 */
	public static SoftwarePackVersionIncludedLicense getIndividualLicense(DeliveryPackage dp) {
		SoftwarePackVersionIncludedLicense license = new SoftwarePackVersionIncludedLicense(INDIVIDUAL_LICENSE_ID);
		license.setParent(dp);
		return license;
	}

	public static boolean isUnified(SoftwarePack pack) {
		return isUnified(pack.getLatestVersion());
	}
	
	/**
	 * Both conditions must hold. A family-matching version 13.0.0 is unified, 12.5.0 is not, and a
	 * 14.0 version of another family is not.
	 */
	public static boolean isUnified(SoftwarePackVersion version) {
		if (isMyEclipse(version)) {
			if (isUnified(version.getVersion()))
				return true;
		}
		
		return false;
	}
	
	public static boolean isUnified(Version version) {
		if (version.getMajor() >= 13)
			return true;
		return false;
	}
	
	/**
	 * Without a package, only the system property is consulted. With a package, either the system
	 * property or the package property set to exactly "true" skips inclusion. Any other value,
	 * including "TRUE", does not.
	 */
	public static boolean isSkipLicense(DeliveryPackage dp) {
		if (dp == null)
			return isGlobalSkipLicense();
		if (isGlobalSkipLicense()
				|| "true".equals(dp.getProperty("myeclipse.individual.license")))
			return true;

		return false;
	}

	/**
	 * Is the global system property set to skip automatic license inclusion.
	 * 
	 * @return true if license inclusion should be skipped
	 */
	public static boolean isGlobalSkipLicense() {
		return "true".equals(System.getProperty("sdc.skip.myeclipse.license.inclusion"));
	}
	
	public static boolean isMyEclipse(SoftwarePackVersion version) {
		return MYECLIPSE_FAMILY.equals(version.getFamily());
	}

	/**
	 * A null package means not licensed. Otherwise the block-promote filter is matched against a
	 * dictionary holding only the package's license id under "license", and the match result is
	 * returned directly. A missing filter at any level yields true.
	 */
	public static boolean isComponentLicensedFor(
			SoftwarePackVersionComponent component, DeliveryPackage dp) {
		if (dp == null)
			return false;
		if (component.getFilters() != null) {
			if (component.getFilters().getBlockPromoteFilter() != null) {
				if (component.getFilters().getBlockPromoteFilter()
						.getLDAPFilter() != null) {
					Dictionary<String, String> props = new Hashtable<>();
					props.put("license", dp.getLicense().getId());
					return component.getFilters().getBlockPromoteFilter()
							.getLDAPFilter().matchCase(props);
				}
			}
		}
		return true;
	}
	
	public static boolean isComponentAvailableForTargetPlatform(
			SoftwarePackVersionComponent component, String osName) {
		return isComponentAvailableForTargetPlatform(component, osName, null);
	}	
	
	/**
	 * os.name is always put, but os.arch is added only when given, so a filter that tests os.arch
	 * sees it absent when osArch is null. A missing filter at any level yields true.
	 */
	public static boolean isComponentAvailableForTargetPlatform(
			SoftwarePackVersionComponent component, String osName, String osArch) {
		if (component.getFilters() != null) {
			if (component.getFilters().getExcludeFromPlatformFilter() != null) {
				if (component.getFilters().getExcludeFromPlatformFilter()
						.getLDAPFilter() != null) {
					Dictionary<String, String> props = new Hashtable<>();
					props.put("os.name", osName);
					if (osArch != null)
						props.put("os.arch", osArch);
					return component.getFilters()
							.getExcludeFromPlatformFilter().getLDAPFilter()
							.matchCase(props);
				}
			}
		}
		return true;
	}	

	/**
	 * Uses the same dictionary as the component check, but the filter is passed in directly and
	 * must be non-null.
	 */
	public static boolean isAvailableForTargetPlatform(
			Filter filter, String osName, String osArch) {
		Dictionary<String, String> props = new Hashtable<>();
		props.put("os.name", osName);
		if (osArch != null)
			props.put("os.arch", osArch);
		return filter.matchCase(props);
	}	
}
