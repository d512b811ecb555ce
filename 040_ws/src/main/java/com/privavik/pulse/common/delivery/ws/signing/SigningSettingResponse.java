/*
 * Acknowledges a SigningSettingRequest with no fields beyond those of its base response.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "signing-setting-response")
public class SigningSettingResponse extends AbstractDeliveryWebServiceResponse {
}
