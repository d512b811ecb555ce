/*
 * Empty reply to FinalizeSoftwarePackAdditionRequest; all content beyond the root element comes
 * from AbstractDeliveryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "finalize-software-pack-addition-response")
public class FinalizeSoftwarePackAdditionResponse extends AbstractDeliveryWebServiceResponse {
}
