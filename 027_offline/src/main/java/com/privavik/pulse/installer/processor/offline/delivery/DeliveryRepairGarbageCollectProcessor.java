/*
 * Runs p2 garbage collection over the profile being repaired. The profile in the p2 context is
 * used only for its ID; the profile actually collected is looked up again by that ID in the
 * running agent's profile registry. It reports a fixed amount of work and returns the next-step
 * result when collection finishes.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * Of the declared contexts, only the p2 profile context is read here.
 */
@ContextConsumer({IProfileInstallOperandsContext.class, IUndoInstallContext.class, IProfileP2Context.class})
public class DeliveryRepairGarbageCollectProcessor extends ProcessorWithFatalErrorHandling {

	/* (non-Javadoc)
	 * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#describeError(IStatus, IUnexpectedErrorContext)
	 */
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		// Adds no error description of its own and returns false for every status.
		return false;
	}
	
    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#getTotalWork()
     */
    @Override
    public int getTotalWork() {
        // Fixed work estimate; the run method never advances the monitor.
        return 25;
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling#runWithErrorHandling(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IProfileP2Context profileContext = getContextProvider().getContext(IProfileP2Context.class);
        IProfile fauxProfile = profileContext.getProfile();
        IProfileRegistry realRegistry = P2Provider.service(IProfileRegistry.class);
        // The registry's copy replaces the context's profile for collection.
        IProfile realProfile = realRegistry.getProfile(fauxProfile.getProfileId());
        
        // The collector is bound to the same agent that supplied the registry, so it works on that
        // agent's state.
        GarbageCollector collector = new GarbageCollector(P2Provider.getAgent());
        collector.runGC(realProfile);
        
        return SequenceResult.createNext();
    }
}
