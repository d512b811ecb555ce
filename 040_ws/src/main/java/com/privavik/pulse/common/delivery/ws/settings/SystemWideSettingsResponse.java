/*
 * Acknowledges a SystemWideSettingsRequest with no fields beyond those of its base response.
 */
package com.privavik.pulse.common.delivery.ws.settings;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "system-wide-settings-response")
public class SystemWideSettingsResponse extends AbstractDeliveryWebServiceResponse {
}
