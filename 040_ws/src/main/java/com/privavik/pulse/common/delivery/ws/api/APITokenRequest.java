/*
 * Request to create an API token. It carries only a passphrase hash and is sent to the WSADMIN
 * service, whereas every other API request in this package uses WSBUILD.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates an API token for the signed-in user, protected by the given passphrase hash.
 */
@XmlRootElement(name = "api-token-request")
public class APITokenRequest extends AuthenticatedWebServiceRequest<APITokenResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "api/token");

	/**
	 * Sent exactly as given, because this class applies no hashing itself.
	 */
	private String passphraseHash;

	@Override
	public Class<APITokenResponse> getResponseClass() {
		return APITokenResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "passphrase-hash")
	public String getPassphraseHash() {
		return passphraseHash;
	}

	public void setPassphraseHash(String passphraseHash) {
		this.passphraseHash = passphraseHash;
	}
}
