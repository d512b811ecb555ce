/*
 * Admin request to license/revoke in which both identifying values travel as attributes, the group
 * as text and the machine as a number.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Revokes a licence group's licence from one machine.
 */
@XmlRootElement(name = "revoke-license-request")
public class RevokeLicenseRequest extends AuthenticatedWebServiceRequest<RevokeLicenseResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "license/revoke");

	private String licenseGroup;
	/**
	 * Being a primitive int, it is always written and defaults to 0, so a request sent without
	 * setMachineId names machine 0 rather than none; licenseGroup, by contrast, is omitted when
	 * null.
	 */
	private int machineId;

	@Override
	public Class<RevokeLicenseResponse> getResponseClass() {
		return RevokeLicenseResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "license-group")
	public String getLicenseGroup() {
		return licenseGroup;
	}

	public void setLicenseGroup(String licenseGroup) {
		this.licenseGroup = licenseGroup;
	}

	@XmlAttribute(name = "machine-id")
	public int getMachineId() {
		return machineId;
	}

	public void setMachineId(int machineId) {
		this.machineId = machineId;
	}
}
