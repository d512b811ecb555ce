package com.privavik.pulse2.client.common;

/**
 * Whether the client reached its server lately. A client that starts without a connection (the
 * installer, before it has talked to the server) marks itself offline.
 */
public class OnlineStatusService {

	static volatile boolean wasRecentlyOnline = true;

	private OnlineStatusService() {
	}

	public static void setWasRecentlyOnline(boolean online) {
		wasRecentlyOnline = online;
	}
}
