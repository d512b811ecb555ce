/*
 * Sends the signed result of a work to the signing/finalize endpoint of the WSBUILD service. The
 * agent first receives a work id in SigningGetWorkResponse, uploads the result, and then sends
 * that work id together with the upload's identifier.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Hands the signed result of a work, uploaded beforehand, back to the server.
 */
@XmlRootElement(name = "signing-finalize-work-request")
public class SigningFinalizeWorkRequest extends AuthenticatedWebServiceRequest<SigningFinalizeWorkResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "signing/finalize");

	/**
	 * The work id that SigningGetWorkResponse gave for the work being finalized.
	 */
	private String workID;
	/**
	 * Refers to the signed file already uploaded, so this request carries no file data itself.
	 */
	private UploadedFileIdentifier uploadID;

	@Override
	public Class<SigningFinalizeWorkResponse> getResponseClass() {
		return SigningFinalizeWorkResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * The work id is written as an attribute, while the upload id is a nested element because it
	 * has its own structure.
	 */
	@XmlAttribute(name = "work-id")
	public String getWorkID() {
		return workID;
	}

	public void setWorkID(String workID) {
		this.workID = workID;
	}

	@XmlElement(name = "upload-id")
	public UploadedFileIdentifier getUploadID() {
		return uploadID;
	}

	public void setUploadID(UploadedFileIdentifier uploadID) {
		this.uploadID = uploadID;
	}
}
