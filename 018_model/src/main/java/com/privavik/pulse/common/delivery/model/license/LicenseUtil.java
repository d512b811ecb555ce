/*
 * Looks up license parameters such as license.group and the product id for a software pack
 * version. The lookup prefers the license group chosen by a delivery package and falls back to the
 * pack version's own parameters. The two named getters differ only in the parameter key they pass
 * to getLicenseParameter.
 */
package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionIncludedLicense;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionLicenseGroup;

import java.util.SortedSet;
import java.util.logging.Level;

public class LicenseUtil {

	private static final String PARAM_PRODUCT_ID = "myeclipse.product.id";

	private static final String PARAM_LICENSE_GROUP = "license.group";

	public static String getLicenseGroup(SoftwarePackVersion packVersion,
			DeliveryPackage deliveryPack) {
		return getLicenseParameter(PARAM_LICENSE_GROUP, packVersion,
				deliveryPack);
	}

	public static String getProductId(SoftwarePackVersion packVersion,
			DeliveryPackage deliveryPack) {
		return getLicenseParameter(PARAM_PRODUCT_ID, packVersion, deliveryPack);
	}

	public static String getLicenseParameter(String param,
			SoftwarePackVersion packVersion, DeliveryPackage deliveryPack) {
		// The group's value wins only when the package has a license with an id and the pack
		// version lists a group with that id; that value is returned even when it is null. Every
		// other path reaches the fallback below, so packVersion must be non-null.
		if (deliveryPack != null) {
			SoftwarePackVersionIncludedLicense license = deliveryPack
					.getLicense();
			if (license != null) {
				String licID = license.getId();
				if (licID != null) {
					SortedSet<SoftwarePackVersionLicenseGroup> licenses = packVersion
							.getLicenses();
					if (licenses != null) {
						for (SoftwarePackVersionLicenseGroup licGroup : licenses) {
							if (licID.equals(licGroup.getId())) {
								return licGroup.getParameter(param);
							}
						}
						// When the license id matches no listed group, a SEVERE message names the
						// package, the license and the pack version, and the lookup then falls
						// back to the pack version's parameter.
						DeliveryLog
								.io()
								.log(
										Level.SEVERE,
										"Package "
												+ deliveryPack.getId()
												+ " has set license ["
												+ licID
												+ "] but it does not match any license in "
												+ packVersion.getId() + " "
												+ packVersion.getVersion());
					}
				}
			}
		}
		return packVersion.getParameter(param);
	}

}
