/*
 * Reply to PackagePortalUrlRequest carrying one url attribute on top of the inherited response
 * fields; a null url is not written.
 */
package com.privavik.pulse.common.delivery.ws.packages;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "package-portal-url-response")
public class PackagePortalUrlResponse extends AbstractDeliveryWebServiceResponse {

	private String url;

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
