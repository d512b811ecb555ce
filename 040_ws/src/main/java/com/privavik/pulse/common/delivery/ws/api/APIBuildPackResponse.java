package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of APIBuildPackRequest.
 */
@XmlRootElement(name = "api-build-pack-response")
public class APIBuildPackResponse extends AbstractDeliveryWebServiceResponse {

}
