/*
 * Reuses the actionable profile choice page with the installed-profile keys, so only the title,
 * message, blueprint-image flag and default image differ. The blueprints set is passed through to
 * the superclass.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public class ChooseInstalledProfilePage extends ChooseActionableProfilePage {

    public ChooseInstalledProfilePage(Set<ClientBlueprint> blueprints) {
        super(ChooseInstalledProfileKeys.TITLE,
                ChooseInstalledProfileKeys.MESSAGE,
                ChooseInstalledProfileKeys.USE_BLUEPRINT,
                ChooseInstalledProfileKeys.PROFILE_IMAGE, blueprints);
    }
}
