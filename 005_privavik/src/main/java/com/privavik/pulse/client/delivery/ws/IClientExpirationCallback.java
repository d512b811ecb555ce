package com.privavik.pulse.client.delivery.ws;

/**
 * Told by the DeliveryWebServiceClient when the server refuses a call because this client has
 * expired (a failure whose message carries "EXPIRED_CLIENT").
 */
public interface IClientExpirationCallback {

    void clientHasExpired();
}
