/*
 * Returns a single catalog node, identified by the path parameter, as XML. The node is looked up
 * inside a ModelTransaction, and the same transaction is still handed to the marshaller after it
 * has been unlocked. When no node is found, nothing is written. returnUnavailable also writes
 * nothing, and responses are never cached.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplacePath;
import com.privavik.pulse.server.delivery.ws.marketplace.action.core.NodeMarketplaceActionService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers.NodeNodeMarketplaceMarshaller;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

@MarketplacePath(path="/node/%/api/p", managed = true)
public class ManagedNodeMarketplaceAction extends AbstractManagedMarketplaceAction {

	@Override
	public void printXML(PrintWriter writer) throws Exception {
		SecureCatalogNode node = null;
		ModelTransaction tnx = new ModelTransaction();
		try {
			node = NodeMarketplaceActionService.getCatalogNode(tnx, pathParameter, this);
		} finally {			
			tnx.unlock();	
		}
		// A null lookup result produces an empty response body instead of an error.
		if (node != null){
			NodeNodeMarketplaceMarshaller nnm = new NodeNodeMarketplaceMarshaller(tnx, writer, node, getCategoryURLFormatter(),
				 getSecureCatalogFilter(), getSecureNodeURLFormatter());
			nnm.marshall();
		}
	}

	@Override
	public void returnUnavailable(HttpServletResponse httpResp,
			boolean supportsGzip, String packageGuid, String version) throws IOException,
	Exception {
	}

	@Override
	public boolean isCacheable() {
		// Node responses are generated fresh for each request.
		return false;
	}

}
