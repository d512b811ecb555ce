package com.privavik.pulse.common.delivery.model.pack;

/**
 * Result of SoftwarePack.getKind(). MY_SOFTWARE when any version can create a package.
 */
public enum SoftwarePackKind {
	MY_SOFTWARE, // pack can be packaged 
	EXTRA_SOFTWARE // pack can only be installed
}
