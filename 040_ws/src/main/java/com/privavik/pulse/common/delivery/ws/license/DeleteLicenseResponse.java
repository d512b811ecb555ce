/*
 * Empty reply to a licence delete; only the base response class's fields are carried.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "delete-license-response")
public class DeleteLicenseResponse extends AbstractDeliveryWebServiceResponse {
}
