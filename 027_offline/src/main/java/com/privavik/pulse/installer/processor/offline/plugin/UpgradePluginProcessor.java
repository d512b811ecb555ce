/*
 * Runs the inherited profile upgrade with a phase set built from the context provider, the p2
 * bridge and this processor, passing false as the final flag.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.processor.offline.perform.InstallerPhaseSet;
import com.privavik.pulse.installer.processor.offline.perform.UpgradeProfileProcessor;
import com.privavik.pulse2.client.common.p2.P2Bridge;

public class UpgradePluginProcessor extends UpgradeProfileProcessor {

	@Override
	protected InstallerPhaseSet createPhaseSet(P2Bridge bridge) {
		return InstallerPhaseSet.createPhaseSet(getContextProvider(), bridge, this, false);
	}

}
