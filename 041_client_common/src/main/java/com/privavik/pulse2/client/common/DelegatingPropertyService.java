/*
 * Serves the client's settings from the running program's system properties unless setInstance
 * installs another service. Every scoped overload ignores its scope and delegates to the unscoped
 * form. Binary properties, cache URLs and modification dates always return the default or null.
 */
package com.privavik.pulse2.client.common;

import java.net.URL;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * The property service the client reads its settings through. The process-wide instance is the
 * one given to setInstance (the installer's bundled properties); until then the properties are
 * the system properties of the running program.
 */
public class DelegatingPropertyService {

	/**
	 * Stays null until the first getInstance or setInstance call. After setInstance(null), the
	 * next getInstance creates a fresh default.
	 */
	private static DelegatingPropertyService instance;

	public static synchronized DelegatingPropertyService getInstance() {
		if (instance == null)
			instance = new DelegatingPropertyService();
		return instance;
	}

	public static synchronized void setInstance(DelegatingPropertyService propertyService) {
		instance = propertyService;
	}

	public String getStringProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public String getStringProperty(String key, Object scopeObject, String defaultValue) {
		return getStringProperty(key, defaultValue);
	}

	public Boolean getBooleanProperty(String key, Boolean defaultValue) {
		String value = System.getProperty(key);
		// Boolean.valueOf yields true only for "true" in any case. Any other set value, such as
		// "yes", yields false rather than the default.
		return value == null ? defaultValue : Boolean.valueOf(value);
	}

	public Boolean getBooleanProperty(String key, Object scopeObject, Boolean defaultValue) {
		return getBooleanProperty(key, defaultValue);
	}

	public Integer getIntegerProperty(String key, Integer defaultValue) {
		String value = System.getProperty(key);
		// Surrounding spaces are allowed, but a non-numeric value throws NumberFormatException
		// instead of falling back to the default.
		return value == null ? defaultValue : Integer.valueOf(value.trim());
	}

	public Integer getIntegerProperty(String key, Object scopeObject, Integer defaultValue) {
		return getIntegerProperty(key, defaultValue);
	}

	/**
	 * Binary properties are not kept in system properties: always defaultValue.
	 */
	public byte[] getBinaryProperty(String key, Object scopeObject, byte[] defaultValue) {
		return defaultValue;
	}

	public URL getBinaryCacheURL(String name, Object scopeObject) {
		return null;
	}

	public String getLanguage() {
		// The default locale lowercased, e.g. en_US becomes "en_us".
		return java.util.Locale.getDefault().toString().toLowerCase();
	}

	public Date getModifiedOn(String key, Object scopeObject) {
		return null;
	}

	public Set<String> getPropertyNames(Object scopeObject) {
		// A sorted copy, so changes to it do not touch the system properties.
		return new TreeSet<String>(System.getProperties().stringPropertyNames());
	}

	/**
	 * Defined means only that the system property is set; the scope plays no part.
	 */
	public boolean isDefinedInScopeHierarchy(String key, Object scopeObject) {
		return System.getProperty(key) != null;
	}

	public void setScope(Object scopeObject) {
	}
}
