/*
 * Empty reply to BuildPackageRequest; its content all comes from
 * AbstractDeliveryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "build-package-response")
public class BuildPackageResponse extends AbstractDeliveryWebServiceResponse {
}
