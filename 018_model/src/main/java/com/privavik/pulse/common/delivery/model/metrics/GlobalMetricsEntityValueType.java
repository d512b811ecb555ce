/*
 * Names the counter kinds; only INSTALL, UNINSTALL, UPGRADE and USAGE are removed when an
 * untouched entity is pruned.
 */
package com.privavik.pulse.common.delivery.model.metrics;

public enum GlobalMetricsEntityValueType {
    INSTALL,
    UNINSTALL,
    UPGRADE,
    USAGE,
	  INSTALL_ALLTIME, UNINSTALL_ALLTIME, UPGRADE_ALLTIME,
	  COMMIT, COMMIT_ALLTIME,
	  PROMOTE, PROMOTE_ALLTIME,
	  SYNC, SYNC_ALLTIME,
	  DOWNLOAD_START, DOWNLOAD_START_ALLTIME,
	  DOWNLOAD_COMPLETE, DOWNLOAD_COMPLETE_ALLTIME
}
