package com.privavik.pulse.client.common.fileutil;

/**
 * A process that was started.
 */
public interface IProcessSpawn {

	/**
	 * @return the exit code of the process
	 * @throws IllegalThreadStateException while it is still running
	 */
	public int exitValue();
}
