/*
 * Request for the installer/version call of the WSADMIN type, sending only an operating-system
 * attribute. It is answered by CheckClientVersionResponse with a key, extensions and installer
 * metadata.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks whether the admin console's version matches the server's.
 */
@XmlRootElement(name = "check-client-version-request")
public class CheckClientVersionRequest extends
		DeliveryWebServiceRequest<CheckClientVersionResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "installer/version");

	/**
	 * Free string, not checked in this class; a null value omits the operating-system attribute.
	 */
	private String operatingSystem;

	@Override
	public Class<CheckClientVersionResponse> getResponseClass() {
		return CheckClientVersionResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "operating-system")
	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
}
