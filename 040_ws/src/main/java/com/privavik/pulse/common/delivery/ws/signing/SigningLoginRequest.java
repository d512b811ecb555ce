/*
 * Signs a signing agent in at the signing/login endpoint of the WSBUILD service. It carries hashes
 * of the API token and passphrase instead of the raw values, plus the agent's UUID, its operating
 * system and the set of outputs it can produce. It extends the plain DeliveryWebServiceRequest,
 * because the AuthenticationKey needed by the authenticated signing requests comes back in
 * SigningLoginResponse.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Signs an agent in with the hashes of its API token and passphrase.
 */
@XmlRootElement(name = "signing-login-request")
public class SigningLoginRequest extends DeliveryWebServiceRequest<SigningLoginResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "signing/login");

	/**
	 * Both hashes are sent as attributes of the root element and must be computed by the agent
	 * before sending.
	 */
	private String tokenHash;
	private String passphraseHash;
	/**
	 * Sent with the operating system so that the server can tell apart different agents signing in
	 * with the same token.
	 */
	private String clientUUID;
	private String operatingSystem;
	/**
	 * Each SignerCapabilities constant is written by its name as a capability element inside a
	 * capabilities wrapper; the Set allows each capability only once.
	 */
	private Set<SignerCapabilities> capabilities;

	@Override
	public Class<SigningLoginResponse> getResponseClass() {
		return SigningLoginResponse.class;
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

	@XmlAttribute(name = "client-uuid")
	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	@XmlAttribute(name = "operating-system")
	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	/**
	 * When the set is null, JAXB omits the wrapper element entirely instead of writing an empty
	 * one.
	 */
	@XmlElementWrapper(name = "capabilities")
	@XmlElement(name = "capability")
	public Set<SignerCapabilities> getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(Set<SignerCapabilities> capabilities) {
		this.capabilities = capabilities;
	}
}
