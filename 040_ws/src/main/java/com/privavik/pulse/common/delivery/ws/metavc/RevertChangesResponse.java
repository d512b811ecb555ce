/*
 * Binary reply to RevertChangesRequest with no fields of its own beyond BinaryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "revert-changes-response")
public class RevertChangesResponse extends BinaryWebServiceResponse {
}
