/*
 * Holds the set of candidate blueprints found online and the selected blueprint, each in the
 * shared context data under its own key. Setters store values as given and getters cast them back.
 * Nothing here checks that the selected blueprint belongs to the candidate set, and validate
 * always reports OK.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IOnlineCandidateBlueprintsContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class OnlineCandidateBlueprintsContextImpl 
    extends TypedContext
    implements IOnlineCandidateBlueprintsContext
{

    private static final String ONLINE_CANDIDATE_BLUEPRINTS = "online_candidate_blueprints"; //$NON-NLS-1$
    private static final String ONLINE_SELECTED_BLUEPRINT = "online_selected_blueprint"; //$NON-NLS-1$
    
    @Override
    public void setBlueprints( Set<IClientBlueprintMeta> blueprints )
    {
        // Replacing the candidate set leaves any previously selected blueprint in place.
        data.setData( ONLINE_CANDIDATE_BLUEPRINTS, blueprints );
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Set<IClientBlueprintMeta> getBlueprints()
    {
        // This cast is unchecked, so element types are verified only when the elements are used.
        return (Set<IClientBlueprintMeta>)data.getData( ONLINE_CANDIDATE_BLUEPRINTS );
    }
    
    @Override
    public void setSelectedBlueprint( IClientBlueprintMeta blueprint )
    {
        data.setData( ONLINE_SELECTED_BLUEPRINT, blueprint );
    }
    
    @Override
    public IClientBlueprintMeta getSelectedBlueprint()
    {
        return (IClientBlueprintMeta)data.getData( ONLINE_SELECTED_BLUEPRINT );
    }

    public IStatus validate()
    {
        return Status.OK_STATUS;
    }

}
