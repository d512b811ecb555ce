package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;

/**
 * Entry point for sending events over to the delivery clients.
 */
public interface ServerEventsService {

	/**
	 * Notifies listeners for the passed event
	 * 
	 * @param event
	 *            newly created object
	 */
	void publish(DeliveryEvent event);

	/**
	 * Notifies listeners for the passed event that the object had been updated
	 * 
	 * @param event
	 *            updated object
	 */
	void update(DeliveryEvent event);

}
