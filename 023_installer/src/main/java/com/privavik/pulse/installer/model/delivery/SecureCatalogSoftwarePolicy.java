/*
 * Declares one query: whether a software catalog is present.
 */
package com.privavik.pulse.installer.model.delivery;

public interface SecureCatalogSoftwarePolicy {

	boolean hasSoftwareCatalog();

}
