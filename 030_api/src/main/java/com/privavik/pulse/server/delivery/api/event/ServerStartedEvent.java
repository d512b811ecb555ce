package com.privavik.pulse.server.delivery.api.event;

/**
 * Fired when the server application has started.
 */
public class ServerStartedEvent extends ServerEvent {

}
