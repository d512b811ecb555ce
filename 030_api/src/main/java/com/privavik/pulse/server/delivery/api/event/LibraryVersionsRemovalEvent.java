/*
 * Carries a sorted set of third-party library versions to remove. The set is held as given, so
 * later changes by its owner show through the getter.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import java.util.SortedSet;

public class LibraryVersionsRemovalEvent  extends EventBusEvent {

	private final SortedSet<ThirdPartyLibraryVersion> libraryVersionsToRemove;
	
	public LibraryVersionsRemovalEvent(SortedSet<ThirdPartyLibraryVersion> libraryVersionsToRemove) {
		this.libraryVersionsToRemove = libraryVersionsToRemove;
	}
	
	public SortedSet<ThirdPartyLibraryVersion> getLibraryVersionsToRemove() {
		return libraryVersionsToRemove;
	}
	
}
