package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of APIUpdatePackageRequest.
 */
@XmlRootElement(name = "api-update-package-response")
public class APIUpdatePackageResponse extends AbstractDeliveryWebServiceResponse {

}
