/*
 * Orders bundled software entries by id and then by version, each compared through
 * CompareUtil.nullSafeCompare, so entries with the same id sort by version.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;

import java.util.Comparator;

public class BundledDeliveryPackageVersionSoftwareComparator implements
		Comparator<BundledDeliveryPackageVersionSoftware> {

	@Override
	public int compare(BundledDeliveryPackageVersionSoftware first,
			BundledDeliveryPackageVersionSoftware second) {
		// Only the id and version values are compared null-safely, so both entries themselves must
		// be non-null.
		int ret = CompareUtil.nullSafeCompare(first.getId(), second.getId());
		if (ret != 0)
			return ret;
		ret = CompareUtil.nullSafeCompare(first.getVersion(), second.getVersion());
		return ret;
	}

}
