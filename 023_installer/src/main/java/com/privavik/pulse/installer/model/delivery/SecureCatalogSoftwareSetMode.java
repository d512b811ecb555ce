/*
 * Names two modes for a catalog software set: exclude its items or include them.
 */
package com.privavik.pulse.installer.model.delivery;

public enum SecureCatalogSoftwareSetMode {
	EXCLUDE_ITEMS_IN_SET,
	INCLUDE_ITEMS_IN_SET
}
