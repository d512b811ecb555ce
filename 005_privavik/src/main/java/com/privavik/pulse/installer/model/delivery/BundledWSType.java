/*
 * Maps each bundled WebStudio type to the path suffix added to a base URL; PORTALFULL and
 * PORTALEND both use "/".
 */
package com.privavik.pulse.installer.model.delivery;

/**
 * defines WebStudio base URL endings for different WS types
 */
public enum BundledWSType {
    PORTALFULL("/"),
    PORTALEND("/"),
    WSEND("/ws/user"),
    MARKET("/marketplace"),
    DLSITE("/site"),
    HELPEND("/help"),
    DLADMIN("/dl/admin"),
    WSADMIN("/ws/admin"),
    WSBUILD("/ws/build");


    private String prefix;

    private BundledWSType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

}
