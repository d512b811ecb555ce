/*
 * Selects whether items that belong to a set are excluded or included.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum GroupsInclusionMode {
	EXCLUDE_ITEMS_IN_SET,INCLUDE_ITEMS_IN_SET;
}
