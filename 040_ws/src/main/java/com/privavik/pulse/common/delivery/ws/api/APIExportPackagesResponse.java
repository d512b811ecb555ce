package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The exported packages zip, streamed.
 */
@XmlRootElement(name = "api-export-packages-response")
public class APIExportPackagesResponse extends BinaryWebServiceResponse {

}
