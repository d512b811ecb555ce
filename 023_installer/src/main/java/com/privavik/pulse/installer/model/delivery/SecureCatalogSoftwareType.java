/*
 * Separates catalog software into two kinds: pack-exposed software and third-party libraries.
 */
package com.privavik.pulse.installer.model.delivery;

public enum SecureCatalogSoftwareType {
	PACK_EXPOSED_SOFTWARE,
	THIRD_PARTY_LIBRARY
}
