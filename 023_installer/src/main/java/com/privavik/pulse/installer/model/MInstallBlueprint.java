/*
 * Serializable holder for two alternative blueprint sources, one from a catalog and one from the
 * installer, each with a null-based has-check. Both may be set at once, because nothing here keeps
 * them exclusive or picks one over the other.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MInstallBlueprint implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private MBlueprintFromCatalog blueprintFromCatalog;
	private MBlueprintFromInstaller blueprintFromInstaller;

	public MBlueprintFromCatalog getBlueprintFromCatalog() {
		return blueprintFromCatalog;
	}

	public void setBlueprintFromCatalog(MBlueprintFromCatalog blueprintFromCatalog) {
		this.blueprintFromCatalog = blueprintFromCatalog;
	}
	
	/**
	 * True exactly when the catalog blueprint is non-null; the installer check works the same way.
	 */
	public boolean hasBlueprintFromCatalog() {
		return blueprintFromCatalog != null;
	}
	
	public MBlueprintFromInstaller getBlueprintFromInstaller() {
		return blueprintFromInstaller;
	}

	public void setBlueprintFromInstaller(MBlueprintFromInstaller blueprintFromInstaller) {
		this.blueprintFromInstaller = blueprintFromInstaller;
	}
	
	public boolean hasBlueprintFromInstaller() {
		return blueprintFromInstaller != null;
	}
	
}
