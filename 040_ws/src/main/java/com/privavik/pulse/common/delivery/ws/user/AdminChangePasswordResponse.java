package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of AdminChangePasswordRequest.
 */
@XmlRootElement(name = "admin-change-password-response")
public class AdminChangePasswordResponse extends AbstractDeliveryWebServiceResponse {

}
