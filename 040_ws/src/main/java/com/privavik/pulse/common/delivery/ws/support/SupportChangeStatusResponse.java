/*
 * Reply to a support status change. It adds no fields to its base class, and its XML root is
 * support-change-status-response.
 */
package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "support-change-status-response")
public class SupportChangeStatusResponse extends AbstractDeliveryWebServiceResponse {
}
