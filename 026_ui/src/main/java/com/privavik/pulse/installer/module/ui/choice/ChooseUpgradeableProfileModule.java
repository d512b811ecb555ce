/*
 * Picks the blueprint to act on during an upgrade and shows a choice page only when there is more
 * than one. It reads the upgradeable blueprints from the candidate context and fails when there
 * are none. With exactly one, it stores that blueprint in the actionable-blueprint context itself.
 * With two or more, it shows ChooseUpgradeableProfilePage and waits for the container's result.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.ICandidateBlueprintsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class,
		ICandidateBlueprintsContext.class, IImagesContext.class })
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ ChooseUpgradeableProfileKeys.class, ChoicePageKeys.class })
@ContextProvider(IActionableBlueprintContext.class)
public class ChooseUpgradeableProfileModule extends Module {

    @Override
    public SequenceResult run(RunDirection direction) {
        ICandidateBlueprintsContext candidates = getContextProvider().getContext(ICandidateBlueprintsContext.class);
        Set<ClientBlueprint> upgradeable = candidates.getUpgradableBlueprints();
        // A null or empty set is treated as a broken precondition and throws, rather than skipping
        // the step.
        if (upgradeable == null || upgradeable.isEmpty())
            throw new IllegalStateException("Cannot use this page if no blueprints are upgradeable");
        if (upgradeable.size() == 1) {
            // With one blueprint the page is skipped in both directions; going backward returns
            // Back at once and leaves the context untouched.
            if (direction == RunDirection.BACKWARD)
                return SequenceResult.createBack();
            //set the necessary output
            ClientBlueprint blueprint = upgradeable.iterator().next();
            // This module is declared as the provider of this context, and in the code here it
            // sets the context only in the single-blueprint forward case.
            IActionableBlueprintContext context = getContextProvider().getContext(IActionableBlueprintContext.class);
			context.setActionableBlueprint(blueprint);
			return SequenceResult.createNext();
        }
        
        IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
        ChooseUpgradeableProfilePage page = new ChooseUpgradeableProfilePage(upgradeable);
        container.showPage(page);
        return container.waitForModule();
    }

}
