/*
 * JAXB-bound signing settings for Windows installers: a require-signing flag, a timestamp URL and
 * a signer subject, all written as attributes.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;

public class ServerRuntimeWindowsSigning {
	/**
	 * Signing is not required unless set to true.
	 */
	private boolean requireSignedInstallers = false;
	private String timestampURL;
	private String signerSubject;

	@XmlAttribute(name = "require-signing")
	public boolean isRequireSignedInstallers() {
		return requireSignedInstallers;
	}

	public void setRequireSignedInstallers(boolean requireSignedInstallers) {
		this.requireSignedInstallers = requireSignedInstallers;
	}

	@XmlAttribute(name = "timestamp-url")
	public String getTimestampURL() {
		return timestampURL;
	}

	public void setTimestampURL(String timestampURL) {
		this.timestampURL = timestampURL;
	}

	/**
	 * The other two attribute names match the OS X signing class; only this one differs.
	 */
	@XmlAttribute(name = "signer-subject")
	public String getSignerSubject() {
		return signerSubject;
	}

	public void setSignerSubject(String signerSubject) {
		this.signerSubject = signerSubject;
	}
}
