/*
 * Serializable wrapper around one uninstaller. When an install definition has a lineup,
 * MInstallerDefinition.getUninstaller returns this uninstaller even if it is null.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MInstallExternalLineup implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private MUninstaller uninstaller;

	public void setUninstaller(MUninstaller uninstaller) {
		this.uninstaller = uninstaller;
	}
	
	public MUninstaller getUninstaller() {
		return uninstaller;
	}
}
