/*
 * Reply to a token creation request, returning the token as one string attribute.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of APITokenRequest.
 */
@XmlRootElement(name = "api-token-response")
public class APITokenResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Null until it is set, and null when the reply lacks the token attribute.
	 */
	private String token;

	@XmlAttribute(name = "token")
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
