package com.privavik.pulse.installer.processor.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;

/**
 * The {@link ConsumedKeySet} for the {@link TrackMetricProcessor}; it reads no configuration keys.
 */
public interface TrackMetricKeys extends ConsumedKeySet {
}
