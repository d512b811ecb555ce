/*
 * Empty reply to SetWebMappingsRequest: only the root element name is its own, and all other
 * content comes from AbstractDeliveryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.mappings;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "set-web-mappings-response")
public class SetWebMappingsResponse extends AbstractDeliveryWebServiceResponse {
}
