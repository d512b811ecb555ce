/*
 * Request body for the mappings/set call of the WSADMIN type, sent as a set-web-mappings-request
 * XML element holding one web-mappings child. Its response type is the empty
 * SetWebMappingsResponse, and it extends the plain DeliveryWebServiceRequest rather than
 * AuthenticatedWebServiceRequest.
 */
package com.privavik.pulse.common.delivery.ws.mappings;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "set-web-mappings-request")
public class SetWebMappingsRequest extends DeliveryWebServiceRequest<SetWebMappingsResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "mappings/set");

	private ServerRuntimeWebMappings webMappings;

	@Override
	public Class<SetWebMappingsResponse> getResponseClass() {
		return SetWebMappingsResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * A null value leaves the web-mappings element out when the request is marshalled.
	 */
	@XmlElement(name = "web-mappings")
	public ServerRuntimeWebMappings getWebMappings() {
		return webMappings;
	}

	public void setWebMappings(ServerRuntimeWebMappings webMappings) {
		this.webMappings = webMappings;
	}
}
