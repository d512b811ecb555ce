/*
 * Lists the three JetBrains delivery targets, each pairing an OS name with an x86_64 architecture
 * constant and a short suffix. The OS names match the strings that
 * JetbrainsResolutionHelper.calculateSupportedOSs produces.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;

public enum JetBrainsTarget {
	WIN("win32", TargetPackageArchitectures.WINDOWS_X86_64, "win"), //$NON-NLS-1$ //$NON-NLS-2$
	UNIX("linux", TargetPackageArchitectures.LINUX_X86_64, "unix"), //$NON-NLS-1$ //$NON-NLS-2$
	MAC("macosx", TargetPackageArchitectures.MACOSX_X86_64, "mac"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String os;
	private final String suffix;
	private final TargetPackageArchitectures targetArch;

	/**
	 * Arguments come in the order os, architecture, suffix, which differs from the field order, so
	 * new constants must follow this signature.
	 */
	private JetBrainsTarget(String os, TargetPackageArchitectures targetArch, String suffix) {
		this.os = os;
		this.targetArch = targetArch;
		this.suffix = suffix;
	}

	public String getOs() {
		return os;
	}
	
	public String getSuffix() {
		return suffix;
	}
	
	public TargetPackageArchitectures getTargetArch() {
		return targetArch;
	}
}
