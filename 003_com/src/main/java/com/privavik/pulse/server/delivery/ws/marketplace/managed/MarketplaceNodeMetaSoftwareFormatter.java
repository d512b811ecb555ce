/*
 * Builds the marketplace "site/software" URL for one catalog node of a delivery package.
 * DeliveryURLService supplies the MARKET service base. The package GUID (with an optional
 * marketplace id), the version, the node id and an optional Eclipse version are then appended as
 * path segments. All inputs are fixed at construction, and getURL only reads them.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;

import java.text.MessageFormat;

import org.osgi.framework.Version;

public class MarketplaceNodeMetaSoftwareFormatter implements ISecureCatalogURLFormatter{
    
    private final SecureCatalogNode node;
    private final BundledDeliveryPackage deliveryPackage;
    private final String version;
    /**
     * Optional; when null, getURL leaves off the trailing Eclipse version segment.
     */
    private final Version eclipseParameter;
    /**
     * Optional; when set, it is joined to the package GUID with an underscore, the
     * "guid_marketplace" segment form that MarketplaceServlet splits on the first underscore.
     */
    private final String marketplaceId;

    public MarketplaceNodeMetaSoftwareFormatter(BundledDeliveryPackage deliveryPackage, 
                                                String marketplaceId, 
                                                String version, 
                                                SecureCatalogNode node,
                                                Version eclipseVersion){
        this.deliveryPackage = deliveryPackage;
        this.marketplaceId = marketplaceId;
        this.version = version;
        this.node = node;
        this.eclipseParameter = eclipseVersion;
    }

    public String getURL() {
        String url = DeliveryURLService.getURLTo(WSType.MARKET, "site/software");
        
        // Four shapes come from the two null checks; e.g. base B, GUID g, marketplace m, version
        // 1.0, node n gives "B/g_m/1.0/n", and adding Eclipse version 4.2.0 gives
        // "B/g_m/1.0/n/4.2.0".
        if(eclipseParameter == null){
            if(marketplaceId != null){
                return MessageFormat.format("{0}/{1}_{2}/{3}/{4}", url, deliveryPackage.getGUID(), marketplaceId, version, node.getId());                
            }else{
                return MessageFormat.format("{0}/{1}/{2}/{3}", url, deliveryPackage.getGUID(), version, node.getId());                
            }
        }
        
        if(marketplaceId != null){
            return MessageFormat.format("{0}/{1}_{2}/{3}/{4}/{5}", url, deliveryPackage.getGUID(), marketplaceId, version, node.getId(), eclipseParameter.toString());                
        }else{
            return MessageFormat.format("{0}/{1}/{2}/{3}/{4}", url, deliveryPackage.getGUID(), version, node.getId(), eclipseParameter.toString());                
        }
    }

}
