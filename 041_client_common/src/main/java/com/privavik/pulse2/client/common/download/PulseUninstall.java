package com.privavik.pulse2.client.common.download;

import org.eclipse.equinox.internal.p2.engine.phases.Uninstall;

/**
 * The uninstall phase of the client's plans: each removed unit's touchpoint uninstalls it.
 */
public class PulseUninstall extends Uninstall {

	public PulseUninstall(int weight) {
		super(weight);
	}
}
