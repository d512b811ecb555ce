package com.privavik.pulse.server.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache;

/**
 * Brings what the server answers for its packs up to date once a pack version is added: the
 * update answers cached for the delivery packages built on each pack are dropped, so that their
 * installations are answered from the packs as they now are.
 */
public class UpdatePackService {

    public void updatePacks() throws Exception {
        ModelTransaction transaction = ModelService.getInstance().beginTransaction();
        try {
            for (SoftwarePack pack : transaction.getAllComposites(SoftwarePack.class)) {
                for (DeliveryPackage deliveryPackage : pack.getPackages()) {
                    PackageUpdatesCache.getInstance().flushCacheForPackage(deliveryPackage.getId());
                }
            }
        } finally {
            transaction.unlock();
        }
    }
}
