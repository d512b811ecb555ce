package com.privavik.pulse.common.delivery.ws.packages;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "package-portal-url-request")
public class PackagePortalUrlRequest extends DeliveryWebServiceRequest<PackagePortalUrlResponse> {

	private String packageId;

	@XmlAttribute(name = "package-id")
	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	@Override
	public Class<PackagePortalUrlResponse> getResponseClass() {
		return PackagePortalUrlResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSEND, "packages/package-portal-url");
	}
}
