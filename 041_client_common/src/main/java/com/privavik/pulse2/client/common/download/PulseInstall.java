package com.privavik.pulse2.client.common.download;

import org.eclipse.equinox.internal.p2.engine.phases.Install;

/**
 * The install phase of the client's plans: each unit's touchpoint installs it from the bundle
 * pool, where the installer has put the artifacts beforehand.
 */
public class PulseInstall extends Install {

	public PulseInstall(int weight) {
		super(weight);
	}
}
