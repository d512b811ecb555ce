/*
 * Classifies delivery packages, packs, families and pack versions as belonging to one vendor line
 * by comparing their ids and family strings against fixed constants. The pack check first asks its
 * latest version, and then falls back to a case-insensitive substring test on the pack id.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

public class JetBrainsPackVersionUtil {

	public static final String JETBRAINS_PACK_ID = "jetbrains";
	public static final String JETBRAINS_LICENSE_GROUP = "IntelliJ";

	public static String INTELLIJ_FAMILY = "intellij-idea";

	/**
	 * A null package yields false. Otherwise only the primary pack id is compared, and the
	 * comparison is exact and case-sensitive.
	 */
	public static boolean isJetBrainsPackage(DeliveryPackage dp) {
		if (dp == null)
			return false;
		return JETBRAINS_PACK_ID.equals(dp.getPrimaryPack().getId());
	}

	public static boolean isJetBrainsFamily(SoftwarePackFamily family) {
		return INTELLIJ_FAMILY.equals(family.getId());
	}

	public static boolean isJetBrainsFamily(SoftwarePack pack) {
		if (pack == null)
			return false;
		// When the latest version has no family, the version check is skipped and the id substring
		// test alone decides. Any id whose lowercase form contains the family constant matches.
		if (pack.getLatestVersion().getFamily() != null) {
			if (isJetBrainsFamily(pack.getLatestVersion()))
				return true;

		}

		return pack.getId().toLowerCase().contains(INTELLIJ_FAMILY);
	}

	public static boolean isJetBrainsFamily(SoftwarePackVersion version) {
		if (version == null)
			return false;
		// A version matches by its family, or by either of two fixed ids even when its family
		// differs.
		if (INTELLIJ_FAMILY.equals(version.getFamily())
				|| "jetbrains-popular-pack".equals(version.getId())
				|| JETBRAINS_PACK_ID.equals(version.getId())) {
			return true;
		}

		return false;
	}

}
