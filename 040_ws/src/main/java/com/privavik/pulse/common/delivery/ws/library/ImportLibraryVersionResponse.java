/*
 * Empty reply to a library version import; any outcome travels only in what the base response
 * class holds.
 */
package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "import-library-version-response")
public class ImportLibraryVersionResponse extends AbstractDeliveryWebServiceResponse {
}
