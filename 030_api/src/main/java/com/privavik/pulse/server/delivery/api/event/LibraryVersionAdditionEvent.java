/*
 * Marks the addition of one third-party library version, passed up to LibraryVersionEvent
 * unchanged.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

public class LibraryVersionAdditionEvent extends LibraryVersionEvent {

	public LibraryVersionAdditionEvent(ThirdPartyLibraryVersion version) {
		super(version);
	}

}
