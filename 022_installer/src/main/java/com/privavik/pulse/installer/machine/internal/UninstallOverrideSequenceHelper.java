/*
 * Reads an override primary sequence from a system property, checks whether it names the
 * installer's uninstaller sequence, and lets unattended runs swap in the uninstaller's unattended
 * primary sequence.
 */
package com.privavik.pulse.installer.machine.internal;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MUninstaller;

public class UninstallOverrideSequenceHelper {

	public static String getOverridedPrimarySequence() {
		return System.getProperty("com.privavik.pulse.install.override.primary.sequence");
	}

	public static boolean isOverrideUninstall(String customPrimarySequence,
			MInstallerInstance installer) {
		return (customPrimarySequence != null
				&& installer.getUninstaller() != null && customPrimarySequence
				.equals(installer.getUninstaller().getSequence()));
	}

	public static String handleUnattended(IContainer container,
			MInstallerInstance installer, String primarySequence) {
		MUninstaller uninstaller = installer.getUninstaller();
		// The caller's sequence is kept when the container is attended or no unattended block
		// exists; the installer must have an uninstaller here.
		if (container.isUnattended() && uninstaller.getUnattended() != null) {
			primarySequence = uninstaller.getUnattended().getPrimarySequence();
		}
		return primarySequence;
	}
}
