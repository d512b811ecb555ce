/*
 * Clears the portal model cache and the marketplace cache every time, and clears the signing cache
 * only when the sequence-control helper reports that a reset is needed.
 */
package com.privavik.pulse.server.delivery.ws.internal;

import com.privavik.pulse.server.delivery.ws.SequenceControlHelper;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.MarketplaceServlet;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;

public class CleanDeliveryHubCache {
	public static void cleanDeliveryCache() {
		ModelCache.getInstance().clearCache();
		MarketplaceServlet.cleanCache();
		if (SequenceControlHelper.getInstance().needsReset()) {
			SigningQueueService.getInstance().cleanSigningCache();
		}
	}
}
