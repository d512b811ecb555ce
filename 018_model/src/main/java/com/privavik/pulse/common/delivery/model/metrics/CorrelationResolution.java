/*
 * Declares three constants, DAY, WEEK and MONTH, which carry no behaviour of their own.
 */
package com.privavik.pulse.common.delivery.model.metrics;

public enum CorrelationResolution {
    DAY,
    WEEK,
    MONTH;
}
