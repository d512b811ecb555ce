package com.privavik.pulse2.client.common.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's downloads as a whole: who is told what remains of them (listeners), and whether
 * they are paused. A paused download finishes the transfer it is in and waits before the next
 * (PulseCollect).
 */
public class PulseDownloadMonitor {

	private static final List<IDownloadRemainingListener> listeners = new CopyOnWriteArrayList<IDownloadRemainingListener>();
	private static final Object pauseLock = new Object();
	private static boolean paused;

	private PulseDownloadMonitor() {
	}

	public static void addDownloadRemainingListener(IDownloadRemainingListener listener) {
		listeners.add(listener);
	}

	public static void removeDownloadRemainingListener(IDownloadRemainingListener listener) {
		listeners.remove(listener);
	}

	public static void pauseAllWorkers() {
		synchronized (pauseLock) {
			paused = true;
		}
	}

	public static void resumeAllWorkers() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	/**
	 * Returns once the downloads are not paused (at once when they are not).
	 */
	static void awaitResume() throws InterruptedException {
		synchronized (pauseLock) {
			while (paused)
				pauseLock.wait();
		}
	}

	static void fireRemainingSize(long sizeInBytes, long durationInSeconds) {
		for (IDownloadRemainingListener listener : listeners)
			listener.setRemainingSize(sizeInBytes, durationInSeconds);
	}

	static void fireNetworkFailuresOccuring(boolean failing) {
		for (IDownloadRemainingListener listener : listeners)
			listener.setNetworkFailuresOccuring(failing);
	}
}
