package com.privavik.pulse.server.delivery.common;

import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;

/**
 * Told of each event the server publishes or updates, in the thread that publishes it.
 */
public interface ServerDeliveryEventListener {

	void received(DeliveryEvent event);
}
