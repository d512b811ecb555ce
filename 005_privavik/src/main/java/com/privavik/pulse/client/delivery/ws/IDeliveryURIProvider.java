package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.WSType;

/**
 * Gives the absolute URL of a web-service path on the Delivery Server; null leaves the request on
 * the client's own server and relative URL.
 */
public interface IDeliveryURIProvider {

    String getURLTo(WSType wsType, String segment);
}
