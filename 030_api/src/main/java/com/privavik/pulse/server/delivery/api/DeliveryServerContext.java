package com.privavik.pulse.server.delivery.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared state for the Pulse Delivery Server.
 */
public abstract class DeliveryServerContext {
	
	/**
	 * A stored value is never null because set removes the key instead, so a null from get always
	 * means the key is absent.
	 */
	private Map<String, Object> dataStorage = new HashMap<String, Object>();

	/**
	 * Returns the object associated with the key, or null if none exists
	 */
	public Object get(String key) {
		return dataStorage.get(key);
	}
	
	/**
	 * Sets the new value of the object associated with the key; a null value
	 * removes the key
	 */
	public void set(String key, Object value) {
		if (value == null)
			dataStorage.remove(key);
		else
			dataStorage.put(key, value);
	}
}
