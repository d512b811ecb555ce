package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "delete-support-response")
public class DeleteSupportResponse extends AbstractDeliveryWebServiceResponse {

	private boolean success = true;

	/**
	 * Cleared when a bundle could not be deleted; the others still are.
	 */
	@XmlAttribute(name = "success")
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
