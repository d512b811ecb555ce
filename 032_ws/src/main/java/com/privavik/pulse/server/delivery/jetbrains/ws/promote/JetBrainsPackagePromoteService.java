/*
 * Promotes JetBrains packages by wrapping the request in a PromoteJetBrainsPackageJob and handing
 * it to the shared promote queue.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.promote.IPackagePromoteService;
import com.privavik.pulse.server.delivery.ws.promote.PackagePromoteQueueService;

public class JetBrainsPackagePromoteService implements IPackagePromoteService {

	@Override
	public boolean promotePackage(DeliveryPackage dp, String promotionId, boolean doBuild, ModelTransaction t) throws Exception {
		PromoteJetBrainsPackageJob job = new PromoteJetBrainsPackageJob(dp, promotionId, t, doBuild);
		PackagePromoteQueueService.getInstance().addPromoteWork(job);
		// Returns false in every case, whatever the queued job later does.
		return false;
	}

}
