package com.privavik.pulse2.client.common.download;

/**
 * Told by PulseDownloadMonitor how much of the running downloads remains and whether they are
 * failing (an installer's progress shows it).
 */
public interface IDownloadRemainingListener {

	/**
	 * @param sizeInBytes what remains to be downloaded
	 * @param durationInSeconds how long that takes at the speed seen so far, 0 when not yet known
	 */
	public void setRemainingSize(long sizeInBytes, long durationInSeconds);

	public void setNetworkFailuresOccuring(boolean areFailuresOccuring);
}
