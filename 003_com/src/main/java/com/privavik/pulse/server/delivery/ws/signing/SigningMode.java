package com.privavik.pulse.server.delivery.ws.signing;

/**
 * Signing mode for signing server. Defines actual support
 * <p/>
 */
public enum SigningMode {

	/**
	 * This is the only mode the enum can express.
	 */
	TGZ_TO_SIGNED_DMG

}
