/*
 * Runs a marketplace search, using the path parameter as the query, and marshals the matches as a
 * "search" listing through FeaturedNodesMarshaller. The query, with '+' turned into spaces, is
 * passed to MarketplaceSearchActionService together with all request parameters and the single
 * marketplace id. The service fills an unordered node set. The transaction is unlocked on every
 * path, and results are not cached.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplacePath;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplaceSearchActionService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers.FeaturedNodesMarshaller;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

@MarketplacePath(path="/api/p/search/apachesolr_search/%", managed = true)
public class ManagedSearchMarketplaceAction extends AbstractManagedMarketplaceAction {
	/**
	 * Read once when the class loads. Only the exact value "true" turns on the extra query
	 * logging.
	 */
	private static final boolean DEBUG = "true".equals(System.getProperty("com.privavik.pulse.delivery.search.debug"));

	@Override
	public void printXML(PrintWriter writer) throws Exception {
		ModelTransaction tnx = new ModelTransaction();
		
		try {			
			String query = this.pathParameter;
			if (DEBUG) {
				DeliveryLog.io().info(MessageFormat.format("searching before processing: {0}", query));
			}
			// Only '+' is rewritten. For example, "red+apple" becomes "red apple" before
			// searching.
			query = query.replace("+", " ");
			if (DEBUG) {
				DeliveryLog.io().info(MessageFormat.format("searching after processing: {0}", query));
			}
			// The filters value is used here only for the debug log line; the search receives it
			// through the full requestParams map.
			String filters = requestParams.get("filters");    
			
			if (DEBUG) {				
				DeliveryLog.io().info(MessageFormat.format("searching filters: {0}", filters));
			}
						
	        // A HashSet imposes no order, unlike the sorted set used by the featured listing.
	        Set<SecureCatalogNode> resultNodes = new HashSet<SecureCatalogNode>();
			
	        MarketplaceSearchActionService.search(tnx, query, resultNodes, requestParams, getMarketIds(), this);
	   
	    	FeaturedNodesMarshaller fnm = new FeaturedNodesMarshaller(writer, tnx, resultNodes, "search",
				getCategoryURLFormatter(), getSecureCatalogFilter(), getSecureNodeURLFormatter());
			
	    	fnm.marshall();
	    	
		}
		finally{
			tnx.unlock();
		}
	}

	private Collection<String> getMarketIds() {
        Set<String> marketIds = new HashSet<String>();
        marketIds.add(getMarketplaceId());
	    return marketIds;
		}

	@Override
	public void returnUnavailable(HttpServletResponse httpResp,
			boolean supportsGzip, String packageGuid, String version) throws IOException,
	Exception {
		// Answers unavailability with the shared no-catalog response labelled "search".
		returnNoCatalogForPackage(httpResp, supportsGzip, "search");
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

   
}
