package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of APIInstallPackRequest.
 */
@XmlRootElement(name = "api-install-pack-response")
public class APIInstallPackResponse extends AbstractDeliveryWebServiceResponse {

}
