/*
 * Empty reply to DeleteSoftwarePackVersionRequest, made of the root element and whatever
 * AbstractDeliveryWebServiceResponse marshals.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "delete-software-pack-version-response")
public class DeleteSoftwarePackVersionResponse extends AbstractDeliveryWebServiceResponse {
}
