/*
 * Acknowledges an AddPackageSnapshotRequest with no fields beyond those of its base response.
 */
package com.privavik.pulse.common.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "add-package-snapshot-response")
public class AddPackageSnapshotResponse extends AbstractDeliveryWebServiceResponse {
}
