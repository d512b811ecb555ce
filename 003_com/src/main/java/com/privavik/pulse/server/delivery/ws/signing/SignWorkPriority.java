/*
 * Priority levels for signing work, each holding a fixed integer from 1 for ADMINCONSOLE to 4 for
 * SNAPSHOT.
 */
package com.privavik.pulse.server.delivery.ws.signing;

/**
 * Signing work priorities
 * <p/>
 */
public enum SignWorkPriority {

    ADMINCONSOLE(1), ONLINE(2), OFFLINE(3), SNAPSHOT(4);

    private final int priority;

    SignWorkPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

}
