package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of APIImportPackageRequest.
 */
@XmlRootElement(name = "api-import-package-response")
public class APIImportPackageResponse extends AbstractDeliveryWebServiceResponse {

}
