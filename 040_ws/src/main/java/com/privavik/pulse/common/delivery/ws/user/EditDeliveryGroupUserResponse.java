package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of EditDeliveryGroupUserRequest.
 */
@XmlRootElement(name = "edit-delivery-group-user-response")
public class EditDeliveryGroupUserResponse extends AbstractDeliveryWebServiceResponse {

}
