/*
 * Picks the blueprint to act on during an update from the candidate blueprints context and stores
 * it as the actionable blueprint. The choice is whichever element the candidate set's iterator
 * returns first. An empty set is an illegal state and throws. The monitor is always closed in the
 * finally block, even when the method throws.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.ICandidateBlueprintsContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer( ICandidateBlueprintsContext.class )
@ContextProvider( IActionableBlueprintContext.class )
public class InitializeSingletonBlueprintProcessor extends Processor
{
    public int getTotalWork( )
    {
        return 1;
    }
    
    public SequenceResult run( IProgressMonitor monitor )
    {
        monitor.beginTask( "", 1 );
        try
        {
            Set<ClientBlueprint> existingProfiles = getContextProvider().getContext(
                ICandidateBlueprintsContext.class ).getCandidateBluperints();
            // Throwing here stops the step instead of leaving the actionable blueprint unset.
            if( existingProfiles.isEmpty() ) {
                throw new IllegalStateException( "No installed blueprints were found, yet we're trying " +
                		"to select a blueprint to update" );
            }
            
            getContextProvider().getContext( IActionableBlueprintContext.class ).setActionableBlueprint(
                existingProfiles.iterator().next() );
            
            monitor.worked( 1 );
            return SequenceResult.createNext();
        }
        finally
        {
            // Runs on both the normal return and the exception path.
            monitor.done( );
        }
    }
}
