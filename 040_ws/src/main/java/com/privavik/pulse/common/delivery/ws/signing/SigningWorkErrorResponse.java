/*
 * Acknowledges a SigningWorkErrorRequest with no fields beyond those of its base response.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "signing-work-error-response")
public class SigningWorkErrorResponse extends AbstractDeliveryWebServiceResponse {
}
