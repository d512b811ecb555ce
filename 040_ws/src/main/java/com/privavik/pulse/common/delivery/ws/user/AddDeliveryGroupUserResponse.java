package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of AddDeliveryGroupUserRequest.
 */
@XmlRootElement(name = "add-delivery-group-user-response")
public class AddDeliveryGroupUserResponse extends AbstractDeliveryWebServiceResponse {

}
