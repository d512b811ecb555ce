/*
 * Lists the action kinds that can carry a disk requirement, each with a default minimum size and
 * default block flag. These defaults are used by the one-argument ClientActionDiskRequirement
 * constructor.
 */
package com.privavik.pulse.common.delivery.model.runtime;

public enum ClientActionDiskRequirementKind {
	/**
	 * The two size values are 20 * 1024 * 1024 = 20971520 and 1024 * 1024 * 1024 = 1073741824.
	 * Both fit in int before widening to long.
	 */
	COMMIT( 20 * 1024 * 1024, true ),
	PROMOTE( 20 * 1024 * 1024, true ),
	TPL_IMPORT( 1024 * 1024 * 1024, false ),
	GET_PACKS( 1024 * 1024 * 1024, false );

	ClientActionDiskRequirementKind( long defaultDiskRequirement, boolean defaultBlock ) {
		this.defaultDiskRequirement = defaultDiskRequirement;
		this.defaultBlock = defaultBlock;
	}
	
	private long defaultDiskRequirement;
	private boolean defaultBlock;

	public long getDefaultDiskRequirement() {
		return defaultDiskRequirement;
	}

	public boolean isDefaultBlock() {
		return defaultBlock;
	}

}
