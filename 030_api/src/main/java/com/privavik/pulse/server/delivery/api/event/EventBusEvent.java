/*
 * Base for the events here. Each event is built first, and init then attaches the server context
 * and services; getContext and getServices return null until init has run.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.api.DeliveryServerContext;
import com.privavik.pulse.server.delivery.api.DeliveryServerServices;

import java.util.logging.Logger;

public class EventBusEvent {
	
	/**
	 * A single static logger shared by every event instance and returned by getLog.
	 */
	private static final Logger LOGGER = DeliveryLog.io();

	private DeliveryServerContext sessionContext;
	private DeliveryServerServices coreServices;

	public EventBusEvent() {}
	
	public void init(DeliveryServerContext sessionContext, DeliveryServerServices coreServices) {
		this.sessionContext = sessionContext;
		this.coreServices = coreServices;
	}

	public DeliveryServerContext getContext() {
		return sessionContext;
	}
	
	public DeliveryServerServices getServices() {
		return coreServices;
	}
	
	public Logger getLog() {
		return LOGGER;
	}

}
