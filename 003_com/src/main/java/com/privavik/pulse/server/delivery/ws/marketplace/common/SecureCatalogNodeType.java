package com.privavik.pulse.server.delivery.ws.marketplace.common;

/**
 * Type implemented by marketplace nodes
 * 
 */
public enum SecureCatalogNodeType {
	/**
	 * Records which SecureCatalogNode constructor built the node. NO_RESULT carries only an id.
	 */
	SOFTWARE_PACK, LIBRARY, NO_RESULT;
}
