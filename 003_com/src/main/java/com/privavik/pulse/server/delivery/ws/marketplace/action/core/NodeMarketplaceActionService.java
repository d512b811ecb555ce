/*
 * Looks up a catalog node by id through the action's node search and returns it only if the
 * action's catalog filter allows it, otherwise null.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

public class NodeMarketplaceActionService {

	public static SecureCatalogNode getCatalogNode(ModelTransaction mtx,String catalogId,AbstractMarketplaceAction abstractMarketplaceAction){
		SecureCatalogNode node = abstractMarketplaceAction.getSecureCatalogNodesearch(mtx).searchFor(catalogId);
		// A node that is not found stays null and is returned without consulting the filter.
		if(node!= null){
			if(!abstractMarketplaceAction.getSecureCatalogFilter().isAllowed(node)){
				return null;
			}
		}
		return node;
	}
	
}
