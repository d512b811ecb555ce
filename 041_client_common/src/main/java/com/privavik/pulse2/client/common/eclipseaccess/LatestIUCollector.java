package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Keeps the installable unit of the highest version among those it is handed; the first one of
 * that version wins a tie.
 */
public class LatestIUCollector {

	private IInstallableUnit latest;

	/**
	 * Always true: every unit is looked at.
	 */
	public boolean accept(IInstallableUnit iu) {
		if (latest == null || iu.getVersion().compareTo(latest.getVersion()) > 0) {
			latest = iu;
		}
		return true;
	}

	/**
	 * Null when no unit was accepted.
	 */
	public IInstallableUnit getLatestIU() {
		return latest;
	}
}
