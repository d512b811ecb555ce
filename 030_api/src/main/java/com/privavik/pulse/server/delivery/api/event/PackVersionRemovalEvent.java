/*
 * Marks the removal of one software pack version, passed to PackVersionEvent unchanged.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

public class PackVersionRemovalEvent extends PackVersionEvent {

	public PackVersionRemovalEvent(SoftwarePackVersion version) {
		super(version);
	}

}
