/*
 * Shows the online profile choice page for the blueprints in the online candidates context and
 * returns whatever result the page produces. It ignores the run direction. It clears any earlier
 * selection first, so afterwards the context holds a blueprint only if the page saved one.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IOnlineCandidateBlueprintsContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;

@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({ IOnlineCandidateBlueprintsContext.class,
        IConfigurationContext.class, IImagesContext.class,
        IShellBrandingContext.class })
@ConfigurationConsumer({ ChooseOnlineProfileKeys.class,
        ChoicePageKeys.class })
public class ChooseOnlineProfileModule extends Module {

    // The reset in the method body matters because choosing "new install" on the page saves
    // nothing, so without it a stale choice from an earlier pass would remain.
    @Override
    public SequenceResult run(RunDirection direction) {
        // retrieve the blueprints context
        final IOnlineCandidateBlueprintsContext candidatesContext = getContextProvider()
                .getContext(IOnlineCandidateBlueprintsContext.class);
        // and reset any selected blueprint
        candidatesContext.setSelectedBlueprint(null);
        // get all blueprints
        Set<IClientBlueprintMeta> blueprints = candidatesContext
                .getBlueprints();

        // prepare and show the choice page
        IGUIContainer container = getContextProvider()
                .getContainer(IGUIContainer.class);
        // The page receives the context's set itself and builds its list from it.
        container.showPage(new ChooseOnlineProfilePage(blueprints));
        return container.waitForModule();
    }

}
