package com.privavik.pulse2.common;

/**
 * The interfaces whose constants are property names.
 */
public interface AllConstantInterfaces {

	Class<?>[] CONSTANTIFS = { IPulseInstallerPropertyConstants.class };
}
