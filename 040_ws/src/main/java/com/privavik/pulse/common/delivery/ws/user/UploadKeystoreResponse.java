package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of UploadKeystoreRequest.
 */
@XmlRootElement(name = "upload-keystore-response")
public class UploadKeystoreResponse extends AbstractDeliveryWebServiceResponse {

}
