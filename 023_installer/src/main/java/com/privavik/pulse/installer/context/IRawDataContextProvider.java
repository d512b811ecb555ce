package com.privavik.pulse.installer.context;

import java.util.Map;

/**
 * Some context providers support simple access to the raw data stored in them.
 *
 */
public interface IRawDataContextProvider {

	/**
	 * Key-to-value view of the raw data held by this provider.
	 */
	public Map<String, Object> getData();

}
