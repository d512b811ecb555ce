package com.privavik.pulse.common.delivery.ws.delegation;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "principal-package-changes-response")
public class PrincipalPackageChangesResponse extends AbstractDeliveryWebServiceResponse {

	private boolean success = true;

	/**
	 * Set by the service, which reports refusals here rather than in the status.
	 */
	@XmlAttribute(name = "success")
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
