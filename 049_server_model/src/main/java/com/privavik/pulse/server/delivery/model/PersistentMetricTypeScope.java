package com.privavik.pulse.server.delivery.model;

/**
 * Where a tick comes from: an installed package runtime or the admin tools.
 */
public enum PersistentMetricTypeScope {
	FROM_PACKAGE_RUNTIME, FROM_ADMIN_TOOL
}
