package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The virtual machine a profile's launcher must keep when the engine rewrites its launcher
 * configuration (an upgrade keeps the -vm the installed product had).
 */
public class InterceptingEngine {

	private static final Map<String, File> vms = new ConcurrentHashMap<String, File>();

	private InterceptingEngine() {
	}

	/**
	 * Sets the virtual machine the launcher of the profile keeps.
	 */
	public static void workaroundSetVMForProfileID(String profileID, File vm) {
		vms.put(profileID, vm);
	}

	/**
	 * The virtual machine set for the profile, taken out of the record; null when none was.
	 */
	public static File takeVMForProfileID(String profileID) {
		return vms.remove(profileID);
	}
}
