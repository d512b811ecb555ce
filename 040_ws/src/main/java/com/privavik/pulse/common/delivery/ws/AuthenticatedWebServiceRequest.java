package com.privavik.pulse.common.delivery.ws;

import javax.xml.bind.annotation.XmlElement;

/**
 * A request to a service that needs a signed authentication key.
 */
public abstract class AuthenticatedWebServiceRequest<R extends IDeliveryWebServiceResponse> extends
		DeliveryWebServiceRequest<R> {

	private AuthenticationKey authentication;

	@XmlElement
	public AuthenticationKey getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthenticationKey authentication) {
		this.authentication = authentication;
	}
}
