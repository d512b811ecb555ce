package com.privavik.pulse.common.delivery.ws;

import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;

/**
 * Base of the marshalled responses: carries the status of the call.
 */
public abstract class AbstractDeliveryWebServiceResponse implements IDeliveryWebServiceResponse {

	private IStatus status;

	@XmlElement
	@XmlJavaTypeAdapter(IStatusXmlAdapter.class)
	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * As on the server side, a response without a status counts as OK.
	 */
	@XmlTransient
	public boolean isSuccess() {
		return status == null || status.isOK();
	}
}
