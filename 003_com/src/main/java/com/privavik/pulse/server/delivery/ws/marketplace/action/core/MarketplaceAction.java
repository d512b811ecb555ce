/*
 * Contract for one marketplace request: the caller injects the request context through the
 * setters, then calls printXML or returnUnavailable, or asks isCacheable and getDescriptor.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwarePolicy;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSet;
import com.privavik.pulse.server.delivery.ws.marketplace.common.MarketplaceCacheDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

public interface MarketplaceAction {

    public void printXML(PrintWriter writer) throws Exception;

    /**
     * In AbstractMarketplaceAction this is a comma-separated list; every entry other than the
     * marketplace id is treated as a category id.
     */
    public void setPathParameter(String pathParameter);

    public void setRequestParameters(Map<String, String> requestParameters);

    public void setSelectedPath(String path);

    void returnUnavailable(HttpServletResponse resp, boolean isCategory,
            String currentCatId, String currentNodeID) throws IOException, Exception;

    void setSoftwareSet(SecureCatalogSoftwareSet softwareSet);

    void setSecurity(SecureCatalogSoftwarePolicy security);

    void setEclipseVersionParameter(Version eclipseVersion);

    void setMarketplaceId(String marketplaceId);

    boolean isCacheable();

    MarketplaceCacheDescriptor getDescriptor();

    void setOndemand(boolean isondemand);
    
    boolean isOndemand();

}
