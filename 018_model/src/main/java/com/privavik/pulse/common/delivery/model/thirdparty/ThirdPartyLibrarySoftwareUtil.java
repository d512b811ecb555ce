/*
 * Static helpers that resolve exposed units against the ThirdPartyLibrarySoftware metadata
 * supplied by an IPackageDependencyProvider. Both methods find the library software first, then
 * the exposed entry whose id matches, and fall back to a default (the unit's own title, or an
 * empty set) at any step that finds nothing.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.osgi.service.resolver.VersionRange;

public class ThirdPartyLibrarySoftwareUtil {

	/**
	 * Returns the title from the library software metadata when the unit's parent is a
	 * ThirdPartyLibraryVersion and a matching exposed entry has a non-null title. In every other
	 * case it returns the unit's own title.
	 */
	public static String getTitle(ExposedIU exposed, IPackageDependencyProvider model) {
		Object parent = exposed.getParent();
		if (null == parent || !(parent instanceof ThirdPartyLibraryVersion)) {
			return exposed.getTitle();
		}
		ThirdPartyLibraryVersion libraryVersion = (ThirdPartyLibraryVersion) parent;
		ThirdPartyLibrarySoftware librarySoftware = model.getThirdPartyLibrarySoftware(libraryVersion.getId());
		if (null == librarySoftware || librarySoftware.getExposedIU() == null || librarySoftware.getExposedIU().isEmpty()) {
			return exposed.getTitle();
		}
		ThirdPartyLibrarySoftwareExposedIU thirdpartyExposed = null;
		for (ThirdPartyLibrarySoftwareExposedIU s : librarySoftware.getExposedIU()) {
			if (exposed.getInstallableUnitId().equals(s.getId())) {
				thirdpartyExposed = s;
				break;
			}
		}
		if (null == thirdpartyExposed || null == thirdpartyExposed.getTitle()) {
			return exposed.getTitle();
		}
		return thirdpartyExposed.getTitle();
	}

	/**
	 * Finds the library version for sfid within versionRange, then the exposed entry with id
	 * exposedIUid. It returns the version's exposed units whose ids appear among that entry's
	 * included units. For example, if the entry includes "b" and "c" and the version exposes "a",
	 * "b" and "c", the result holds the exposed units "b" and "c".
	 */
	public static Set<ExposedIU> getExtraExposedIUs(String exposedIUid, String sfid, VersionRange versionRange,
			IPackageDependencyProvider provider) {
		Set<ExposedIU> installRequired = new HashSet<ExposedIU>();
		try {
			ThirdPartyLibraryVersion framework = provider.getThirdPartyLibraryVersion(sfid, versionRange);
			if (framework == null) {
				return installRequired;
			}
			ThirdPartyLibrarySoftware sfw = provider.getThirdPartyLibrarySoftware(framework.getId());
			if (null == sfw || sfw.getExposedIU() == null || sfw.getExposedIU().isEmpty()) {
				return installRequired;
			}
			ThirdPartyLibrarySoftwareExposedIU thirdpartyExposed = null;
			for (ThirdPartyLibrarySoftwareExposedIU s : sfw.getExposedIU()) {
				if (exposedIUid.equals(s.getId())) {
					thirdpartyExposed = s;
					break;
				}
			}
			if (null == thirdpartyExposed || null == thirdpartyExposed.getIncludedIUs()
					|| thirdpartyExposed.getIncludedIUs().isEmpty()) {
				return installRequired;
			}
			// For each exposed unit, the inner loop stops at the first included id that matches,
			// so each unit is added at most once.
			for (ExposedIU exposed : framework.getExposed()) {
				for (ThirdPartyLibrarySoftwareIncludedIU include : thirdpartyExposed.getIncludedIUs()) {
					if (include.getId().equals(exposed.getInstallableUnitId())) {
						installRequired.add(exposed);
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged as a warning and not rethrown. The method then returns
			// whatever was collected before the failure.
			DeliveryLog.io().log(Level.WARNING, "Can not get ThirdPartyLibrarySoftware " + sfid, e);
		}
		return installRequired;
	}

}
