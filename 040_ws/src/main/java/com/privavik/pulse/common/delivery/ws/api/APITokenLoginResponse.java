/*
 * Reply to a token login, carrying the AuthenticationKey as a nested element.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of APITokenLoginRequest.
 */
@XmlRootElement(name = "api-token-login-response")
public class APITokenLoginResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Null when the reply has no authentication element.
	 */
	private AuthenticationKey authentication;

	@XmlElement(name = "authentication")
	public AuthenticationKey getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthenticationKey authentication) {
		this.authentication = authentication;
	}
}
