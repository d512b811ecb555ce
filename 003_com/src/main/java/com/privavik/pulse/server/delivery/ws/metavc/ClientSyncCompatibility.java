/*
 * Orders client sync support by ordinal, which addVCFileToZip compares. Requests without a
 * version, or with one not above 4.5.0.v201211262210, map to PRE_UPDATE_3.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;

import org.osgi.framework.Version;

public enum ClientSyncCompatibility {

  NONE, PRE_UPDATE_3, UPDATE_3_V_1;

  public static ClientSyncCompatibility fromClientRequest(DeliveryWebServiceRequest<?> request) {
    if (request.getClientVersion() == null) {
      return PRE_UPDATE_3;
    }
    if (request.getClientVersion().compareTo(new Version("4.5.0.v201211262210")) > 0) {
      return UPDATE_3_V_1;
    }
    return PRE_UPDATE_3;
  }

}
