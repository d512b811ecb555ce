package com.privavik.pulse.server.delivery.jetbrains.ws.patch;

/**
 * The patch software operation kind
 *
 */
public enum JetBrainsPatchSoftwareOperationKind {
	/**
	 * Whether a patch operation adds software or removes it.
	 */
	ADDITION, REMOVAL
}
