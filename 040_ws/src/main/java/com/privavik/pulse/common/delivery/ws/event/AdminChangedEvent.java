package com.privavik.pulse.common.delivery.ws.event;

/**
 * The users or administrators changed.
 */
public class AdminChangedEvent extends DeliveryEvent {

	public AdminChangedEvent() {
		super(EventType.ADMIN_CHANGED);
	}
}
