/*
 * JAXB-bound keystore description whose four properties (an expiry, a TSA URL flag, a file name
 * and a key alias) are all written as XML attributes.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;

public class ServerRuntimeKeystore {

	/**
	 * Primitive long, so it is 0 until set and can never be absent; this class fixes no unit for
	 * it.
	 */
	private long expiresOn;
	private boolean usesTSAURL;
	private String filename;
	private String keyAlias;

	@XmlAttribute(name = "expireson")
	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	@XmlAttribute(name = "usestsaurl")
	public boolean isUsesTSAURL() {
		return usesTSAURL;
	}

	public void setUsesTSAURL(boolean usesTSAURL) {
		this.usesTSAURL = usesTSAURL;
	}

	@XmlAttribute(name = "filename")
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@XmlAttribute(name = "keyalias")
	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

}
