/*
 * Tracks the URI of an external lineup, whether an automatic location was already tried, and
 * whether a location check failed, along with the reason.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.net.URI;

public interface IExternalLineupLocationContext extends ITypedContext {

	URI getExternalLineupLocation();
	void setExternalLineupLocation(URI location);
	
	boolean hasTriedAutomaticLocation();
	void setTriedAutomaticLocation(boolean tried);

	boolean hasFailedLocationCheck();
	String getFailedLocationCheckReason();
	/**
	 * The failure flag and its reason are always set together in this one call.
	 */
	void setFailedLocationCheck(boolean failed, String checkReason);
	
}
