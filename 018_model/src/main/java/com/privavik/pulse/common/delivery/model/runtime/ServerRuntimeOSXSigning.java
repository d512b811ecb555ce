/*
 * JAXB-bound signing settings for OS X installers: a require-signing flag, a timestamp URL and a
 * signer ID, each written as an attribute.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;

public class ServerRuntimeOSXSigning {
	/**
	 * Signing is not required unless set; the explicit false matches the primitive default.
	 */
	private boolean requireSignedInstallers = false;
	private String timestampURL;
	private String signerID;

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

	@XmlAttribute(name = "signer-id")
	public String getSignerID() {
		return signerID;
	}

	public void setSignerID(String signerID) {
		this.signerID = signerID;
	}

}
