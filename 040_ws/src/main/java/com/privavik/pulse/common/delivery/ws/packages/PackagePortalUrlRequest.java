/*
 * Request for the packages/url call of the WSEND type with a single package-id attribute; it is
 * answered by PackagePortalUrlResponse, which carries back a url attribute.
 */
package com.privavik.pulse.common.delivery.ws.packages;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "package-portal-url-request")
public class PackagePortalUrlRequest extends DeliveryWebServiceRequest<PackagePortalUrlResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSEND, "packages/url");

	/**
	 * A null value leaves the package-id attribute out of the request.
	 */
	private String packageId;

	@Override
	public Class<PackagePortalUrlResponse> getResponseClass() {
		return PackagePortalUrlResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "package-id")
	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
}
