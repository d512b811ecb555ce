package com.privavik.pulse.common.delivery.model.metavc;

/**
 * Stored as a Directory's policy attribute.
 */
public enum SyncPolicyType {
	/**
	 * sync all files
	 */
	NONE,
	/**
	 * sync files that are readonly in vc
	 */
	READONLY,
	/**
	 * sync only vc files
	 */
	VC;

}
