/*
 * Reply to a promotion, reporting in one boolean attribute whether a promote event will be sent.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of APIPromotePackageRequest.
 */
@XmlRootElement(name = "api-promote-package-response")
public class APIPromotePackageResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * The field is primitive, so this reads as false when the attribute is missing.
	 */
	private boolean willSendPromoteEvent;

	@XmlAttribute(name = "will-send-promote-event")
	public boolean isWillSendPromoteEvent() {
		return willSendPromoteEvent;
	}

	public void setWillSendPromoteEvent(boolean willSendPromoteEvent) {
		this.willSendPromoteEvent = willSendPromoteEvent;
	}
}
