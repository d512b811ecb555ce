/*
 * Carries four optional FlagValue permissions for group administrators, each bound by JAXB to its
 * own XML element through its getter. Each permission has a has method that reports only whether a
 * value is present, so callers can tell a missing element apart from one that was read. What the
 * flag itself holds is left to FlagValue.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlElement;

public class GroupAdminPermissions {

	private FlagValue importThirdPartyLibrary;
	private FlagValue createStandalonePackage;
	private FlagValue createSecondaryPackage;
	private FlagValue manageUserAssistance;

	@XmlElement(name = "import-thirdparty-library")
	public FlagValue getImportThirdPartyLibrary() {
		return importThirdPartyLibrary;
	}

	public void setImportThirdPartyLibrary(FlagValue importThirdPartyLibrary) {
		this.importThirdPartyLibrary = importThirdPartyLibrary;
	}

	/**
	 * Returns true for any non-null value, whatever the flag says. A value never set, or set to
	 * null, gives false.
	 */
	public boolean hasImportThirdPartyLibrary() {
		if (importThirdPartyLibrary != null) {
			return true;
		} else {
			return false;
		}
	}

	@XmlElement(name = "create-standalone-package")
	public FlagValue getCreateStandalonePackage() {
		return createStandalonePackage;
	}

	public void setCreateStandalonePackage(FlagValue createStandalonePackage) {
		this.createStandalonePackage = createStandalonePackage;
	}

	public boolean hasCreateStandalonePackage() {
		if (createStandalonePackage != null) {
			return true;
		} else {
			return false;
		}

	}

	@XmlElement(name = "create-secondary-package")
	public FlagValue getCreateSecondaryPackage() {
		return createSecondaryPackage;
	}

	public void setCreateSecondaryPackage(FlagValue createSecondaryPackage) {
		this.createSecondaryPackage = createSecondaryPackage;
	}

	public boolean hasCreateSecondaryPackage() {
		if (createSecondaryPackage != null) {
			return true;
		} else {
			return false;
		}
	}

	@XmlElement(name = "manage-user-assistance")
	public FlagValue getManageUserAssistance() {
		return manageUserAssistance;
	}

	public void setManageUserAssistance(FlagValue manageUserAssistance) {
		this.manageUserAssistance = manageUserAssistance;
	}

	/**
	 * This is the same presence test as the other three; reading the flag itself still needs a
	 * null check or a call to this method first.
	 */
	public boolean hasManageUserAssistance() {
		if (manageUserAssistance != null) {
			return true;
		} else {
			return false;
		}
	}
}
