package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.AbstractRealmBlueprint;

/**
 * The properties of a branded installer (by its id).
 */
public class InstallerScope extends PropertyScope {

	private final String brandedInstallerId;
	private AbstractRealmBlueprint blueprint;

	public InstallerScope(String brandedInstallerId) {
		this.brandedInstallerId = brandedInstallerId;
	}

	public PropertyScopeType getType() {
		return PropertyScopeType.INSTALLER;
	}

	public String getBrandedInstallerId() {
		return brandedInstallerId;
	}

	/** The blueprint the installer is built for, or null for the installer as such. */
	public AbstractRealmBlueprint getBlueprint() {
		return blueprint;
	}
}
