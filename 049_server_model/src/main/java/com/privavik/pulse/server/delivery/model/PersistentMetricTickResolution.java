package com.privavik.pulse.server.delivery.model;

/**
 * The period one tick stands for; ticks as they come in are real-time.
 */
public enum PersistentMetricTickResolution {
	REAL_TIME
}
