/*
 * An empty base type for license enablements; License maps its subclasses to the server and pack
 * XML elements.
 */
package com.privavik.pulse.common.delivery.model.license;

public class LicenseEnablement {
}
