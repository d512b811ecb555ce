/*
 * Describes a catalog software set through its mode, sorted sets of its entries, and a flag for
 * auto-filling a featured list.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.SortedSet;

public interface SecureCatalogSoftwareSet {

	SecureCatalogSoftwareSetMode getMode();

	SortedSet<? extends SecureCatalogSoftware> getSoftwareForInclusionModeAsSCS();

	boolean shouldAutoFillFeaturedList();

	SortedSet<? extends SecureCatalogSoftwareMeta> getSoftwareMetaFromCatalog();
	
}
