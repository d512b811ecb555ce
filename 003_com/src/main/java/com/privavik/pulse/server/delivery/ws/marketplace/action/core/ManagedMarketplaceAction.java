/*
 * Adds to the marketplace action contract two setters, taking a bundled delivery package and an
 * OSGi version.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

import org.osgi.framework.Version;

public interface ManagedMarketplaceAction extends MarketplaceAction {
    public void setBundledDeliveryPackage(BundledDeliveryPackage deliveryPackage);
    public void setVersion(Version version);
}
