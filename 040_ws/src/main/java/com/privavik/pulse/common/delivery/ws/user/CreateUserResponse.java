package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of CreateUserRequest.
 */
@XmlRootElement(name = "create-user-response")
public class CreateUserResponse extends AbstractDeliveryWebServiceResponse {

}
