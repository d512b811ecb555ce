package com.privavik.pulse.client.common.fileutil;

/**
 * A process started through the operating system's own launch (such as an elevated start on
 * Windows), seen through the process that watches it: its exit code is the started one's.
 */
public class NativeProcessSpawn implements IProcessSpawn {

	private final Process process;

	public NativeProcessSpawn(Process process) {
		this.process = process;
	}

	public int exitValue() {
		return process.exitValue();
	}
}
