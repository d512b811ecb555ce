/*
 * Build-area request posted to PATH that carries one APIPackagesFilter as a child element; the
 * matches come back in APIFindPackagesResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Finds the delivery packages a filter selects.
 */
@XmlRootElement(name = "api-find-packages-request")
public class APIFindPackagesRequest extends
		AuthenticatedWebServiceRequest<APIFindPackagesResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/packages/find");

	/**
	 * When this is null, no <packages-filter> element is written.
	 */
	private APIPackagesFilter packagesFilter;

	@Override
	public Class<APIFindPackagesResponse> getResponseClass() {
		return APIFindPackagesResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElement(name = "packages-filter")
	public APIPackagesFilter getPackagesFilter() {
		return packagesFilter;
	}

	public void setPackagesFilter(APIPackagesFilter packagesFilter) {
		this.packagesFilter = packagesFilter;
	}
}
