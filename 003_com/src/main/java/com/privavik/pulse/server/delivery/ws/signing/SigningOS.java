package com.privavik.pulse.server.delivery.ws.signing;

/**
 * Os type for signing server
 * <p/>
 */
public enum SigningOS {
    /**
     * These are the only two platforms a signer can be typed with.
     */
    OSX, WINDOWS
}
