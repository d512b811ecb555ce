/*
 * Empty reply to a library version delete; it carries only what the response base class holds.
 */
package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "delete-library-version-response")
public class DeleteLibraryVersionResponse extends AbstractDeliveryWebServiceResponse {
}
