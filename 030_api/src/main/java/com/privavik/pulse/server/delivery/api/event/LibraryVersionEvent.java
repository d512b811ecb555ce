/*
 * Base for events about one third-party library version, held in a final field and returned as the
 * same reference.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

public class LibraryVersionEvent extends EventBusEvent {

	private final ThirdPartyLibraryVersion libraryVersion;
	
	public LibraryVersionEvent(ThirdPartyLibraryVersion libraryVersion) {
		this.libraryVersion = libraryVersion;
	}

	public ThirdPartyLibraryVersion getLibraryVersion() {
		return libraryVersion;
	}
	
}
