/*
 * Tracks locations that still need authentication in a sorted queue map, and the authentication
 * info recorded for them in a separate map, both kept in the shared context data.
 * addRequestedAuthentication queues a location, getNextRequestedLocation returns the first queued
 * one in natural String order, setAuthInfo takes a location off the queue and records its info,
 * and removeRequestedLocation drops it without recording anything. Adding and removing store a
 * fresh copy of the queue instead of changing the stored map.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of {@link IRequestedAuthenticationContext}.
 */
public class RequestedAuthenticationContextImpl extends TypedContext
		implements IRequestedAuthenticationContext {
	/** Key for accessing a sorted map of requested authentication */
	private static final String REQUESTED = "requested";
	/** Key for accessing the map of authentication info */
	private static final String AUTHENTICATION_INFO = "authentication_info";

	// inherit documentation
	public IStatus validate() {
		// Always OK; the queue and info map are not checked.
		return Status.OK_STATUS;
	}

	/**
	 * @see IRequestedAuthenticationContext#addRequestedAuthentication(String,
	 *      AuthInfo)
	 */
	@SuppressWarnings("unchecked")
	public void addRequestedAuthentication(String location, AuthInfo authInfo) {
		// A null stored queue starts a new empty map; otherwise the queue is copied, so the
		// previously stored map object is left unchanged.
		SortedMap<String, AuthInfo> current = (SortedMap<String, AuthInfo>) data
				.getData(REQUESTED);
		SortedMap<String, AuthInfo> updated;
		if (current == null)
			updated = new TreeMap<String, AuthInfo>();
		else
			updated = new TreeMap<String, AuthInfo>(current);
		// A location already queued gets its AuthInfo replaced; TreeMap throws
		// NullPointerException for a null location.
		updated.put(location, authInfo);
		data.setData(REQUESTED, updated);
	}

	/**
	 * @see IRequestedAuthenticationContext#getNextRequestedLocation()
	 */
	@SuppressWarnings("unchecked")
	public String getNextRequestedLocation() {
		// The location stays queued until it is removed or given auth info, so repeated calls
		// return the same one.
		SortedMap<String, AuthInfo> current = (SortedMap<String, AuthInfo>) data
				.getData(REQUESTED);
		// The isEmpty check is needed because firstKey throws NoSuchElementException on an empty
		// map.
		if (current == null || current.isEmpty())
			return null;
		// Example: with b and a queued, a is returned.
		return current.firstKey();
	}

	/**
	 * @see IRequestedAuthenticationContext#removeRequestedLocation(String)
	 */
	@SuppressWarnings("unchecked")
	public void removeRequestedLocation(String location) {
		SortedMap<String, AuthInfo> current = (SortedMap<String, AuthInfo>) data
				.getData(REQUESTED);
		// Nothing to remove when no queue was ever stored.
		if (current == null)
			return;
		// The copy replaces the stored map even when the location was not queued.
		SortedMap<String, AuthInfo> updated = new TreeMap<String, AuthInfo>(
				current);
		updated.remove(location);
		data.setData(REQUESTED, updated);
	}

	/**
	 * @see IRequestedAuthenticationContext#getPreviousAuthInfo(String)
	 */
	@SuppressWarnings("unchecked")
	public AuthInfo getPreviousAuthInfo(String location) {
		// Reads the queue map, not the info map, so it returns the AuthInfo passed to
		// addRequestedAuthentication while the location is queued; after setAuthInfo it yields
		// null.
		Map<String, AuthInfo> current = (Map<String, AuthInfo>) data
				.getData(REQUESTED);
		if (current == null)
			return null;
		return current.get(location);
	}

	/**
	 * @see IRequestedAuthenticationContext#setAuthInfo(String, AuthInfo)
	 */
	@SuppressWarnings("unchecked")
	public void setAuthInfo(String location, AuthInfo authInfo) {
		Map<String, AuthInfo> current = (Map<String, AuthInfo>) data
				.getData(REQUESTED);
		// Here the location is removed from the stored queue map itself, not from a copy.
		if (current != null)
			current.remove(location);
		
		// The info map is copied into a new HashMap, so an earlier stored map is not modified.
		Map<String, AuthInfo> info = (Map<String, AuthInfo>) data
				.getData(AUTHENTICATION_INFO);
		Map<String, AuthInfo> updated;
		if (info == null)
			updated = new HashMap<String, AuthInfo>();
		else
			updated = new HashMap<String, AuthInfo>(info);
		// A repeated location overwrites its earlier info.
		updated.put(location, authInfo);
		data.setData(AUTHENTICATION_INFO, updated);
	}
}
