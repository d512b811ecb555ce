/*
 * Passes the installable units bundled with the installer on to the source-profile context, so
 * that later resolution works from that list. The bundled context is only read, never changed
 * here, and the step always continues to the next processor.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBundledInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Passes the bundled IUs on as the source profile IUs.
 */
@ContextConsumer({IBundledInstallableUnitsContext.class})
@ContextProvider({ISourceProfileInstallableUnitsContext.class})
public class PrepareBundledIUsForResolutionProcessor extends Processor {

    @Override
    public SequenceResult run(IProgressMonitor monitor) {
        IBundledInstallableUnitsContext bundledUnitsContext = getContextProvider().getContext(IBundledInstallableUnitsContext.class);
        ISourceProfileInstallableUnitsContext sourceUnitsContext = getContextProvider().getContext(ISourceProfileInstallableUnitsContext.class);
        // Whatever the bundled context returns, including null, is handed over as is.
        sourceUnitsContext.setInstallableUnits(bundledUnitsContext.getInstallableUnits());
        return SequenceResult.createNext();
    }

}
