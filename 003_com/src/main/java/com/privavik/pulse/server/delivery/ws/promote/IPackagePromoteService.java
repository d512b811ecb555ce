/*
 * Contract for promoting a delivery package at a given vcVersion within a model transaction; each
 * implementation defines force handling and the boolean result.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

public interface IPackagePromoteService {
    
    public boolean promotePackage(DeliveryPackage dp, String vcVersion, boolean force, ModelTransaction transaction) throws Exception;

}
