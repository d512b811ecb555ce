/*
 * Bodyless request for the admin service's health/system endpoint, with its reply read as a
 * SystemHealthResponse; it extends DeliveryWebServiceRequest rather than
 * AuthenticatedWebServiceRequest.
 */
package com.privavik.pulse.common.delivery.ws.health;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the current health figures of the server and its machine.
 */
@XmlRootElement(name = "system-health-request")
public class SystemHealthRequest extends DeliveryWebServiceRequest<SystemHealthResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "health/system");

	@Override
	public Class<SystemHealthResponse> getResponseClass() {
		return SystemHealthResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}
}
