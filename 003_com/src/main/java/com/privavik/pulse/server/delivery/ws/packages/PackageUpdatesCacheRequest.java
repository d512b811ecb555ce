/*
 * Declares an empty public class with no fields or methods.
 */
package com.privavik.pulse.server.delivery.ws.packages;

public class PackageUpdatesCacheRequest {

}
