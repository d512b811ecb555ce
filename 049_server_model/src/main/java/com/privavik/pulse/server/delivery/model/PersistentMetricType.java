package com.privavik.pulse.server.delivery.model;

/**
 * What a metric tick records. Stored by ordinal: INSTALL, UNINSTALL, UPGRADE and USAGE keep
 * ordinals 0 to 3, the column order of MetricsTrackerService's CSV.
 */
public enum PersistentMetricType {
	INSTALL, UNINSTALL, UPGRADE, USAGE, SYNC, PROMOTE, COMMIT, DOWNLOAD_START, DOWNLOAD_COMPLETE
}
