package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of RemoveDeliveryGroupUserRequest.
 */
@XmlRootElement(name = "remove-delivery-group-user-response")
public class RemoveDeliveryGroupUserResponse extends AbstractDeliveryWebServiceResponse {

}
