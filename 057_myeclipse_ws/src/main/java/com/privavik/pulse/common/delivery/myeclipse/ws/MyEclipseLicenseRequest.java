package com.privavik.pulse.common.delivery.myeclipse.ws;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the secure activation file of the licence for a product id (myeclipse.product.id,
 * e.g. E3SP), for a build that includes it.
 */
@XmlRootElement(name = "myeclipse-license-request")
public class MyEclipseLicenseRequest extends AuthenticatedWebServiceRequest<MyEclipseLicenseResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "myeclipse/license");

	private String productId;

	@Override
	public Class<MyEclipseLicenseResponse> getResponseClass() {
		return MyEclipseLicenseResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "product-id")
	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}
}
