/*
 * Reports a failed work to the signing/error endpoint of the WSBUILD service, naming the work by
 * the id received in SigningGetWorkResponse and giving the failure's details as text. Per the
 * class comment, the server then hands the work to another agent.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reports that an agent failed a work, so that it is handed to another agent.
 */
@XmlRootElement(name = "signing-work-error-request")
public class SigningWorkErrorRequest extends AuthenticatedWebServiceRequest<SigningWorkErrorResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "signing/error");

	private String workID;
	/**
	 * Sent as an element rather than an attribute, because XML normalizes line breaks inside
	 * attribute values and would flatten a multi-line error text.
	 */
	private String errorDetails;

	@Override
	public Class<SigningWorkErrorResponse> getResponseClass() {
		return SigningWorkErrorResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "work-id")
	public String getWorkID() {
		return workID;
	}

	public void setWorkID(String workID) {
		this.workID = workID;
	}

	@XmlElement(name = "error-details")
	public String getErrorDetails() {
		return errorDetails;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}
}
