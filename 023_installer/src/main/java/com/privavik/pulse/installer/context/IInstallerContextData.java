package com.privavik.pulse.installer.context;

/**
 * Data object that is accessible by typed contexts and the machine properties.
 * These objects can be used to share data between the typed contexts
 * 
 */
public interface IInstallerContextData {

	void setData(String key, Object value);

	Object getData(String key);

	/**
	 * Variant of getData that takes a fallback value for a key with no stored data.
	 */
	Object getData(String key, Object defaultValue);

	void removeData(String key);

	boolean hasData(String key);
}
