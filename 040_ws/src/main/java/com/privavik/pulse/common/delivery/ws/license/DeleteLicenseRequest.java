/*
 * Admin request to license/delete that identifies one licence by the license-id attribute and
 * expects an empty DeleteLicenseResponse.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "delete-license-request")
public class DeleteLicenseRequest extends AuthenticatedWebServiceRequest<DeleteLicenseResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "license/delete");

	/**
	 * Null unless set, and JAXB then writes no license-id attribute at all, so the request names
	 * no licence.
	 */
	private String licenseId;

	@Override
	public Class<DeleteLicenseResponse> getResponseClass() {
		return DeleteLicenseResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "license-id")
	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
}
