package com.privavik.pulse.client.delivery.ws.events;

import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;

/**
 * Receives the delivery events that the EventsService polls from the server or raises itself.
 */
public interface DeliveryEventListener {

    void received(DeliveryEvent event);
}
