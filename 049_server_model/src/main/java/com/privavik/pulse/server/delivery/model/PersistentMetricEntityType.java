package com.privavik.pulse.server.delivery.model;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;

/**
 * The kind of a metric entity, stored by name (METRIC_ENT.ENTITY_TYPE); one per
 * GlobalMetricsEntityType.
 */
public enum PersistentMetricEntityType {
	PACK, PACK_VERSION, PACKAGE, LICENSE_GROUP, LIBRARY, LIBRARY_VERSION, SYSTEM_WIDE, PACK_SOFTWARE,
	LIBRARY_SOFTWARE, GLOBAL_MARKETPLACE, MARKETPLACE, PACK_SOFTWARE_MARKETPLACE, LIBRARY_SOFTWARE_MARKETPLACE,
	ADMIN_CONSOLE;

	/**
	 * The type of the same name, or null for null.
	 */
	public static PersistentMetricEntityType from(GlobalMetricsEntityType type) {
		return type == null ? null : valueOf(type.name());
	}
}
