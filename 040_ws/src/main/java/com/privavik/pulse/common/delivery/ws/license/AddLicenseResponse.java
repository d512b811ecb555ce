package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "add-license-response")
public class AddLicenseResponse extends AbstractDeliveryWebServiceResponse {

	private String expectedURL;
	private String expiredOn;

	/**
	 * The server a pack for another server was made for.
	 */
	@XmlAttribute(name = "expected-url")
	public String getExpectedURL() {
		return expectedURL;
	}

	public void setExpectedURL(String expectedURL) {
		this.expectedURL = expectedURL;
	}

	/**
	 * When the licences of a pack without a valid one expired.
	 */
	@XmlAttribute(name = "expired-on")
	public String getExpiredOn() {
		return expiredOn;
	}

	public void setExpiredOn(String expiredOn) {
		this.expiredOn = expiredOn;
	}
}
