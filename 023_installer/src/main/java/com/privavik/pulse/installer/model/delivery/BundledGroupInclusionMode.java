/*
 * Names two modes for a set of items: exclude the items in the set, or include them.
 */
package com.privavik.pulse.installer.model.delivery;

public enum BundledGroupInclusionMode {
	EXCLUDE_ITEMS_IN_SET,
	INCLUDE_ITEMS_IN_SET
}
