/*
 * Fills the installed-blueprints context with every blueprint that the client blueprint services
 * report as installed, so that later steps such as the candidate loaders can search it. This step
 * always continues to the next one.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Loads installed blueprints
 */
@ContextProvider({IInstalledBlueprintsContext.class})
public class LoadInstalledBlueprintsProcessor extends Processor {

    @Override
    public SequenceResult run(IProgressMonitor monitor) {
        // The set is stored as returned; the candidate loaders check it for null before they
        // iterate over it.
        Set<ClientBlueprint> installedList = ClientBlueprintServices.getAllInstalledBlueprints();
        getContextProvider().getContext(IInstalledBlueprintsContext.class).setInstalledBlueprints(installedList);
        return SequenceResult.createNext();
    }

}
