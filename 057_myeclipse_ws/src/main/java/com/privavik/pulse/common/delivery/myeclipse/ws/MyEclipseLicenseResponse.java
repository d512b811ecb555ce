package com.privavik.pulse.common.delivery.myeclipse.ws;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The secure activation file, streamed; empty when the server skips licence inclusion.
 */
@XmlRootElement(name = "myeclipse-license-response")
public class MyEclipseLicenseResponse extends BinaryWebServiceResponse {
}
