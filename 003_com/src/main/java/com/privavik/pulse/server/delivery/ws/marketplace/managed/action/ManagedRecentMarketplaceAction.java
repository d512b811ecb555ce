/*
 * Serves the recent listing by reusing the featured lookup and marshalling with the origin node
 * "recent". Overriding getFirstNodeName skips the parent's path stripping, so selectedPath stays
 * unchanged.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed.action;

import com.privavik.pulse.server.delivery.ws.marketplace.action.core.MarketplacePath;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

@MarketplacePath(path="/recent/api/p", managed = true)
public class ManagedRecentMarketplaceAction extends
		ManagedFeaturedMarketplaceAction {

	@Override
	protected String getFirstNodeName() {
		return "recent";
	}

	@Override
	public void returnUnavailable(HttpServletResponse httpResp,
			boolean supportsGzip, String packageGuid, String version) throws IOException,
	Exception {
		returnNoCatalogForPackage(httpResp, supportsGzip, "recent");
	}
	

}
