/*
 * Reply to a package creation, giving the new package's guid and version, a queue size and an
 * error text, all as attributes.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "create-delivery-package-response")
public class CreateDeliveryPackageResponse extends AbstractDeliveryWebServiceResponse {

	private String guid;
	private String version;
	/**
	 * The field is a primitive int, so this reads as 0 when the attribute is missing.
	 */
	private int queueSize;
	/**
	 * Null when the reply carries no error attribute.
	 */
	private String error;

	@XmlAttribute(name = "guid")
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "queue-size")
	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	@XmlAttribute(name = "error")
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
