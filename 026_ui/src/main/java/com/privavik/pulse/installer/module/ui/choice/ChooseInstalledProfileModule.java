/*
 * Decides whether the user has to choose among the installed candidate blueprints. It fails when
 * there are none. With exactly one, it writes that blueprint into the actionable blueprint context
 * when moving forward and shows no page. With more than one, it shows ChooseInstalledProfilePage
 * and blocks until the container returns the page's navigation result. The annotations list the
 * contexts, container and key sets it uses and declare that it provides the actionable blueprint
 * context.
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

@ContextConsumer({ IConfigurationContext.class,
        IShellBrandingContext.class, ICandidateBlueprintsContext.class,
        IImagesContext.class })
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ ChooseInstalledProfileKeys.class,
        ChoicePageKeys.class })
@ContextProvider(IActionableBlueprintContext.class)
public class ChooseInstalledProfileModule extends Module {

    @Override
    public SequenceResult run(RunDirection direction) {
        // retrieve the blueprints
        ICandidateBlueprintsContext candidateBlueprintsContext = getContextProvider()
                .getContext(ICandidateBlueprintsContext.class);
        Set<ClientBlueprint> blueprints = candidateBlueprintsContext
                .getCandidateBluperints();

        // we expect at least one
        if (blueprints == null || blueprints.isEmpty()) {
            // A null or empty set is treated as an error rather than a reason to skip, so the
            // sequence stops here.
            throw new IllegalStateException(
                    "Cannot use this page if no blueprints are installed");
        }

        // trivial case with just one
        if (blueprints.size() == 1) {
            // but if we are running backwards simply go back to the previous step
            if (direction == RunDirection.BACKWARD) {
                // With a single blueprint there is nothing to choose, so moving backward passes
                // straight through to the previous step instead of stopping on this one.
                return SequenceResult.createBack();
            }

            // otherwise lock the context to this blueprint
            ClientBlueprint blueprint = blueprints.iterator().next();
            IActionableBlueprintContext actionableBlueprintContext = getContextProvider()
                    .getContext(IActionableBlueprintContext.class);
            actionableBlueprintContext.setActionableBlueprint(blueprint);

            return SequenceResult.createNext();
        } else {
            // otherwise show the choice page
            IGUIContainer container = getContextProvider()
                    .getContainer(IGUIContainer.class);
            container.showPage(new ChooseInstalledProfilePage(blueprints));
            // The page's navigation result, such as Next or Back, becomes this module's result.
            return container.waitForModule();
        }
    }
}
