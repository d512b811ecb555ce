/*
 * A record of a license assigned by hand: the assignment time, user name and system id become XML
 * attributes, and the activation code becomes a child element. The class only holds these values
 * and does no checking of its own.
 */
package com.privavik.pulse.common.delivery.model.license;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ManuallyAssignedLicense {

	private long assignedOn;
	private String userName;
	private String systemID;
	private String activationCode;

	@XmlAttribute(name = "on")
	public long getAssignedOn() {
		return assignedOn;
	}

	public void setAssignedOn(long assignedOn) {
		this.assignedOn = assignedOn;
	}

	@XmlAttribute(name = "user")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@XmlAttribute(name = "system")
	public String getSystemID() {
		return systemID;
	}

	public void setSystemID(String systemID) {
		this.systemID = systemID;
	}

	@XmlElement(name = "activation")
	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

}
