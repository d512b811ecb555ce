/*
 * Empty reply to a third-party library import; results come only from the base response class's
 * fields.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "import-third-party-library-response")
public class ImportThirdPartyLibraryResponse extends AbstractDeliveryWebServiceResponse {
}
