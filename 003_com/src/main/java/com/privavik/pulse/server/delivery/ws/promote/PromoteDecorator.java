/*
 * Wraps a PackagePromotion as a package dependency decorator whose getValue returns that
 * promotion, letting PackageResolvePhase attach it to its dependency provider.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyDecorator;

public class PromoteDecorator implements IPackageDependencyDecorator {

    private final PackagePromotion promotion;
    
    public PromoteDecorator(PackagePromotion promotion) {
        this.promotion = promotion;
    }
    
    public Object getValue() {
        return promotion;
    }

}
