/*
 * Marks the addition of one software pack version, passed to PackVersionEvent unchanged.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

public class PackVersionAdditionEvent extends PackVersionEvent {

	public PackVersionAdditionEvent(SoftwarePackVersion version) {
		super(version);
	}

}
