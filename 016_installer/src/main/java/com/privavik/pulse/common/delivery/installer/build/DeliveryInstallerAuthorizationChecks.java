package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.tools.installer.InstallerAuthorizationChecks;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

/**
 * Authorization checks that let every delivery installer build proceed unchanged.
 *
 */
public class DeliveryInstallerAuthorizationChecks extends InstallerAuthorizationChecks {
	
	/**
	 * Returns the definition unchanged for every stage and status result, so no authorization
	 * outcome can stop or alter a delivery installer build.
	 */
	@Override
	public MInstallerDefinition ensureBuildCanProceed(
			MInstallerDefinition mInstallerDefinition, BaseResult statusResult, Stage stage, IClientBlueprintMeta meta) {
		//we do not want to force users of this package to have been through installer authorization at any step
		//we are ensuring authorization by the nature of using this package
		return mInstallerDefinition;
	}

}
