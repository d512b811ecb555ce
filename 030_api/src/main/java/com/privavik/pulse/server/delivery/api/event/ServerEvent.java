package com.privavik.pulse.server.delivery.api.event;

/**
 * Top level Pulse server event.
 */
public class ServerEvent extends EventBusEvent {

}
