/*
 * Reply to CheckClientVersionRequest that holds an RSA public key as a PublicKey object in memory
 * but sends it only as a Base64 string. The public-key element is read and written through
 * getEncodedPublicKey and setEncodedPublicKey, while the PublicKey accessors are XmlTransient.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Answer of CheckClientVersionRequest: the server's public key and extensions, and, when the
 * console is out of date, where to get the current one.
 */
@XmlRootElement(name = "check-client-version-response")
public class CheckClientVersionResponse extends AbstractDeliveryWebServiceResponse {

	private PublicKey publicKey;
	private SortedSet<String> serverExtensions;
	private InstallerMetadata installerMetadata;

	@XmlTransient
	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * The public key on the wire: its X.509 encoding in Base64.
	 */
	@XmlElement(name = "public-key")
	public String getEncodedPublicKey() {
		// Base64 of the key's X.509 encoding; for example, a 2048-bit RSA key with exponent 65537
		// encodes to 294 bytes, which become 392 characters with no padding since 294 is a
		// multiple of 3. A null key gives null, so the element is omitted.
		return publicKey == null ? null : Base64.getEncoder().encodeToString(publicKey.getEncoded());
	}

	/**
	 * Throws when the text is not valid Base64 or does not decode to an X.509-encoded RSA public
	 * key; null clears the key.
	 */
	public void setEncodedPublicKey(String encoded) throws Exception {
		publicKey = encoded == null ? null : KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
	}

	/**
	 * No wrapper: each entry becomes a repeated server-extension element, written in the set's
	 * sorted order.
	 */
	@XmlElement(name = "server-extension")
	public SortedSet<String> getServerExtensions() {
		return serverExtensions;
	}

	public void setServerExtensions(SortedSet<String> serverExtensions) {
		this.serverExtensions = serverExtensions;
	}

	@XmlElement(name = "installer-metadata")
	public InstallerMetadata getInstallerMetadata() {
		return installerMetadata;
	}

	public void setInstallerMetadata(InstallerMetadata installerMetadata) {
		this.installerMetadata = installerMetadata;
	}
}
