/*
 * Lists fourteen entity kinds; a bucket's type field takes one of them, and buckets are ordered by
 * it.
 */
package com.privavik.pulse.common.delivery.model.metrics;

public enum GlobalMetricsEntityType {
    PACK,
    PACK_VERSION,
    PACKAGE,
    LICENSE_GROUP,
    LIBRARY,
    LIBRARY_VERSION,
    SYSTEM_WIDE,
    PACK_SOFTWARE,
    LIBRARY_SOFTWARE,
    GLOBAL_MARKETPLACE,
    MARKETPLACE,
    PACK_SOFTWARE_MARKETPLACE,
    LIBRARY_SOFTWARE_MARKETPLACE,
    ADMIN_CONSOLE
}
