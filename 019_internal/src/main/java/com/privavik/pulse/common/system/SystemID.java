package com.privavik.pulse.common.system;

import com.privavik.pulse.common.system.internal.SystemIdFactory;

/**
 * The system service of the bundle com.privavik.pulse.common.system: clients call get() by
 * reflection to learn the id of the machine they run on.
 */
public class SystemID {

	/**
	 * This machine's id, as SystemIdFactory reads it from the machine's host name, processor,
	 * network address and disk.
	 */
	public static String get() {
		return SystemIdFactory.create().getCode();
	}
}
