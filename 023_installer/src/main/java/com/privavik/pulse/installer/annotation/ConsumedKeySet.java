package com.privavik.pulse.installer.annotation;

/**
 * Marks implemented interface as consumable key set.
 */
public interface ConsumedKeySet {
	
	
}
