/*
 * Administrative upload that sends the keystore's settings as XML attributes and the keystore
 * bytes as a separate binary stream. getResponseClass tells the caller to read an
 * UploadKeystoreResponse. PATH addresses the request at user/keystore under WSADMIN. Implementing
 * IBinaryWebServiceRequest is what gives the sender access to the stream provider alongside the
 * marshalled attributes.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Uploads the code-signing keystore (the stream "keystore.jks") with its passwords, key alias and
 * expiry, and the timestamp authority to use.
 */
@XmlRootElement(name = "upload-keystore-request")
public class UploadKeystoreRequest extends
		AuthenticatedWebServiceRequest<UploadKeystoreResponse> implements
		IBinaryWebServiceRequest {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "user/keystore");

	/**
	 * All six values travel as attributes of the request element, both passwords included. A null
	 * string attribute is left out of the message.
	 */
	private String keystoreFilename;
	private String keystorePassword;
	private String signingKeyAlias;
	private String signingKeyPassword;
	/**
	 * Primitive long, so it is always sent and is 0 unless set. A message without the attribute
	 * reads back as 0 as well.
	 */
	private long signingKeyExpiresOn;
	private String tsaURL;

	@Override
	public Class<UploadKeystoreResponse> getResponseClass() {
		return UploadKeystoreResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "keystore-filename")
	public String getKeystoreFilename() {
		return keystoreFilename;
	}

	public void setKeystoreFilename(String keystoreFilename) {
		this.keystoreFilename = keystoreFilename;
	}

	@XmlAttribute(name = "keystore-password")
	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	@XmlAttribute(name = "signing-key-alias")
	public String getSigningKeyAlias() {
		return signingKeyAlias;
	}

	public void setSigningKeyAlias(String signingKeyAlias) {
		this.signingKeyAlias = signingKeyAlias;
	}

	@XmlAttribute(name = "signing-key-password")
	public String getSigningKeyPassword() {
		return signingKeyPassword;
	}

	public void setSigningKeyPassword(String signingKeyPassword) {
		this.signingKeyPassword = signingKeyPassword;
	}

	@XmlAttribute(name = "signing-key-expires-on")
	public long getSigningKeyExpiresOn() {
		return signingKeyExpiresOn;
	}

	public void setSigningKeyExpiresOn(long signingKeyExpiresOn) {
		this.signingKeyExpiresOn = signingKeyExpiresOn;
	}

	@XmlAttribute(name = "tsa-url")
	public String getTsaURL() {
		return tsaURL;
	}

	public void setTsaURL(String tsaURL) {
		this.tsaURL = tsaURL;
	}

	private IBinaryStreamProvider streamProvider;

	@XmlTransient
	public IBinaryStreamProvider getStreamProvider() {
		return streamProvider;
	}

	public void setStreamProvider(IBinaryStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}
}
