/*
 * Web-service servlet that answers a portal URL request: it looks up the URL for the request's
 * package id through AbstractContext and returns it in a new PackagePortalUrlResponse.
 */
package com.privavik.pulse.server.delivery.ws.packages;

import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlRequest;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlResponse;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.portal.AbstractContext;

public class PackagePortalUrlService extends DeliveryWebServiceServlet<PackagePortalUrlRequest, PackagePortalUrlResponse>{

	private static final long serialVersionUID = 5126235242355318638L;

	public PackagePortalUrlService() {
		super(PackagePortalUrlRequest.class);
	}

	@Override
	protected PackagePortalUrlResponse invoke(PackagePortalUrlRequest request) throws Exception {
		// The looked-up value goes into the response as it is, and the package id is not checked
		// first.
		String packageURL = AbstractContext.getPackageURL(request.getPackageId());
		PackagePortalUrlResponse response = new PackagePortalUrlResponse();
		response.setUrl(packageURL);
		return response;
	}
}
