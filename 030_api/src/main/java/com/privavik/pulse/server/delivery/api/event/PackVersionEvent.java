/*
 * Base for events about one software pack version, kept in a final field and returned by
 * reference.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

public class PackVersionEvent extends EventBusEvent {

	private final SoftwarePackVersion packVersion;
	
	public PackVersionEvent(SoftwarePackVersion packVersion) {
		this.packVersion = packVersion;
	}

	public SoftwarePackVersion getPackVersion() {
		return packVersion;
	}
	
}
