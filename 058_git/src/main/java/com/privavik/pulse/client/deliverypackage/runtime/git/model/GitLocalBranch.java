package com.privavik.pulse.client.deliverypackage.runtime.git.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A local branch of the repository, based on a remote branch's reference; the active one is
 * checked out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GitLocalBranch {

	@XmlAttribute(name = "based-on")
	private String basedOn;

	@XmlAttribute(name = "active")
	private boolean active;

	public String getBasedOn() {
		return basedOn;
	}

	public boolean isActive() {
		return active;
	}
}
