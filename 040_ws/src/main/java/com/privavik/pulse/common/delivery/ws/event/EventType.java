package com.privavik.pulse.common.delivery.ws.event;

/**
 * The kinds of event the server publishes to its clients.
 */
public enum EventType {
	ALERT, SYNC, DATA_FILES_RESET, ADMIN_CHANGED, TARGETED_MESSAGE
}
