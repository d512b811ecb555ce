/*
 * Selects which delivery configuration to read: installed or newest.
 */
package com.privavik.intellij.runtime;

public enum ConfigurationVersion {
	CURRENT, LATEST
}
