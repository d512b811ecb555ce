/*
 * Bounded byte-array cache keyed by descriptor that evicts its oldest inserted entry once its size
 * exceeds the limit.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarketplaceCacheMap extends
		LinkedHashMap<MarketplaceCacheDescriptor, byte[]> {

	private static final long serialVersionUID = -6487505072968747169L;
	/**
	 * The limit defaults to 100; a non-numeric property value makes class initialization fail.
	 */
	private static final int MAX_ENTRIES = Integer
			.valueOf(System
					.getProperty("com.privavik.pulse.delivery.marketplace.cache.size",
							"100"));

	protected boolean removeEldestEntry(
			Map.Entry<MarketplaceCacheDescriptor, byte[]> eldest) {
		if (size() > MAX_ENTRIES) {
			return true;
		}
		return false;
	}
}
