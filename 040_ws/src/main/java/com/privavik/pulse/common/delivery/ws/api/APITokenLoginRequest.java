/*
 * Login request that exchanges token and passphrase hashes for a key. Unlike the authenticated
 * requests, it extends DeliveryWebServiceRequest, and it expects APITokenLoginResponse from the
 * token login path of WSBUILD.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Trades an API token and passphrase (salted MD5 hashes) for an authentication key.
 */
@XmlRootElement(name = "api-token-login-request")
public class APITokenLoginRequest extends DeliveryWebServiceRequest<APITokenLoginResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "api/token/login");

	/**
	 * Both values are sent exactly as given in XML attributes. This class does no hashing, so
	 * callers must pass values that are already hashed.
	 */
	private String tokenHash;
	private String passphraseHash;

	@Override
	public Class<APITokenLoginResponse> getResponseClass() {
		return APITokenLoginResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "token-hash")
	public String getTokenHash() {
		return tokenHash;
	}

	public void setTokenHash(String tokenHash) {
		this.tokenHash = tokenHash;
	}

	@XmlAttribute(name = "passphrase-hash")
	public String getPassphraseHash() {
		return passphraseHash;
	}

	public void setPassphraseHash(String passphraseHash) {
		this.passphraseHash = passphraseHash;
	}
}
