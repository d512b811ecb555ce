package com.privavik.pulse.server.delivery.api.event;

/**
 * Fired when the server is shutting down.
 */
public class ServerShutdownEvent extends ServerEvent {

}
