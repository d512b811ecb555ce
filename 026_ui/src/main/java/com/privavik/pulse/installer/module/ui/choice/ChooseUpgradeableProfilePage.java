/*
 * Reuses ChooseActionableProfilePage for upgrades, passing the upgrade-specific title, message,
 * blueprint-image flag and image keys along with the upgradeable blueprints.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public class ChooseUpgradeableProfilePage extends ChooseActionableProfilePage {

    public ChooseUpgradeableProfilePage(Set<ClientBlueprint> upgradeable) {
		super(ChooseUpgradeableProfileKeys.TITLE, ChooseUpgradeableProfileKeys.MESSAGE, 
				ChooseUpgradeableProfileKeys.USE_BLUEPRINT, ChooseUpgradeableProfileKeys.PROFILE_IMAGE, upgradeable);
	}
    
}
