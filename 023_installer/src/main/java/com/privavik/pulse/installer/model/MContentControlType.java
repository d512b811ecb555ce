/*
 * Lists three control types; getContentControlType parses a name case-insensitively, returning
 * DISABLED for null or unknown names.
 */
package com.privavik.pulse.installer.model;

public enum MContentControlType {

	REGISTERED, 
	TRIAL, 
	DISABLED;

	public static MContentControlType getContentControlType(String controlType) {
		try {
			return MContentControlType.valueOf(controlType.toUpperCase());
		} catch (Exception e) {}
		return DISABLED;
	}

}
