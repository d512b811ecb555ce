package com.privavik.pulse2.client.updatesite.injector;

/**
 * The client's cache of the update sites it loaded; one instance a client runs with, dropped when
 * the client's paths or p2 are reset so that the next one starts empty.
 */
public class UpdateSitesCacheService {

	private static UpdateSitesCacheService instance;

	public static synchronized UpdateSitesCacheService getInstance() {
		if (instance == null)
			instance = new UpdateSitesCacheService();
		return instance;
	}

	/**
	 * Drops the instance; the next getInstance makes a new one.
	 */
	public static synchronized void resetInstance() {
		instance = null;
	}
}
