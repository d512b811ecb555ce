package com.privavik.pulse.client.common.fileutil;

/**
 * Space on the volume holding a location, in bytes.
 */
public interface IDiskspace {

	/**
	 * @return the bytes this user may still write
	 */
	public long getBytesAvailable();

	/**
	 * @return the bytes free on the volume, including any kept back from this user
	 */
	public long getTotalFreeBytes();
}
