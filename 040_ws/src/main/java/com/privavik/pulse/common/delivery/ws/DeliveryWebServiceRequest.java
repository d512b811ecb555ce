package com.privavik.pulse.common.delivery.ws;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Base of every web-service request. A subclass names the response class it expects and the path
 * of its service; the client stamps the client version on each request before sending it.
 * 
 * @param <R>
 *            the response type of the service
 */
public abstract class DeliveryWebServiceRequest<R extends IDeliveryWebServiceResponse> {

	private Version clientVersion;

	/**
	 * The class the response body is read into.
	 */
	public abstract Class<? extends R> getResponseClass();

	/**
	 * The path of the service answering this request: the one place it is written.
	 */
	public abstract WSPath getWSRelativePath();

	/**
	 * Read timeout in milliseconds; zero or less keeps the connection's own.
	 */
	public int getTimeout() {
		return 0;
	}

	@XmlAttribute(name = "client-version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}
}
