package com.privavik.pulse.tools.installer;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

/**
 * Decides whether an installer build may go on. BuildInstaller consults the checks set through
 * BuildInstaller.setInstallerAuthorizationChecks at each stage of a build and goes on with the
 * definition they return; a null definition, or an ERROR they add to the status result, stops the
 * build.
 */
public abstract class InstallerAuthorizationChecks {

	/**
	 * The points of a build at which the checks are consulted.
	 */
	public enum Stage {
		/** Before anything is built, with the definition as given. */
		BEFORE_BUILD,
		/** Before the settings of one target are written. */
		BEFORE_SETTINGS,
		/** Before the installer archive of one target is packaged. */
		BEFORE_PACKAGING
	}

	/**
	 * Returns the definition the build goes on with, or null to stop it. Reasons for stopping are
	 * added to statusResult. meta is the blueprint the installer is built for, null when the
	 * definition names none.
	 */
	public abstract MInstallerDefinition ensureBuildCanProceed(MInstallerDefinition definition,
			BaseResult statusResult, Stage stage, IClientBlueprintMeta meta);
}
