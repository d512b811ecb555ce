/*
 * Reply to ValidateSoftwarePackAdditionRequest, adding a success attribute and a wrapped list of
 * missing requirements to the inherited response fields.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "validate-software-pack-addition-response")
public class ValidateSoftwarePackAdditionResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Starts as true, so a reply whose XML lacks the success attribute still reads as true,
	 * because JAXB then never calls setSuccess.
	 */
	private boolean success = true;
	private SortedSet<SoftwarePackDependency> errorMissingRequirements;

	/**
	 * Set by the service; a refusal may come without an error status.
	 */
	@XmlAttribute(name = "success")
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * Null unless set; when null, no missing-requirements wrapper is written, and otherwise each
	 * dependency becomes a requirement child in sorted order.
	 */
	@XmlElementWrapper(name = "missing-requirements")
	@XmlElement(name = "requirement")
	public SortedSet<SoftwarePackDependency> getErrorMissingRequirements() {
		return errorMissingRequirements;
	}

	public void setErrorMissingRequirements(SortedSet<SoftwarePackDependency> errorMissingRequirements) {
		this.errorMissingRequirements = errorMissingRequirements;
	}
}
