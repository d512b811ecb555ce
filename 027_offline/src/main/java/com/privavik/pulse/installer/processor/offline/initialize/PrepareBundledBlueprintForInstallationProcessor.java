/*
 * Makes the blueprint metadata bundled with the installer the source for installation. It copies
 * the metadata from the bundled context into the source-profile context and tags its origin as the
 * installer. The bundled metadata context must be filled before this step runs, and it always
 * continues to the next step.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Prepares the bundled blueprint metadata as the installation source
 */
@ContextConsumer({IBundledBlueprintMetaContext.class})
@ContextProvider({ISourceProfileBlueprintMetaContext.class})
public class PrepareBundledBlueprintForInstallationProcessor extends Processor {

    @Override
    public SequenceResult run(IProgressMonitor monitor) {
        IBundledBlueprintMetaContext bundledBlueprintContext = getContextProvider().getContext(IBundledBlueprintMetaContext.class);
        ISourceProfileBlueprintMetaContext sourceBlueprintContext = getContextProvider().getContext(ISourceProfileBlueprintMetaContext.class);
        // The INSTALLER source tag is stored together with the metadata in the source context.
        sourceBlueprintContext.setBlueprintMeta(bundledBlueprintContext.getBlueprintMeta(),
            ISourceProfileBlueprintMetaContext.BlueprintSource.INSTALLER);
        return SequenceResult.createNext();
    }

}
