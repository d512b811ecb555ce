/*
 * Stores the invitation record and the chosen blueprint in the shared context data under the keys
 * invitation and blueprint, and exposes them through typed getters and setters. Setters store
 * values as given and getters cast them back, so each pair only works if nothing else writes a
 * different type under the same key. validate always reports OK.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInvitationBlueprintContext;
import com.privavik.pulse.installer.context.base.IInvitationContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InvitationContextImpl 
    extends TypedContext
    implements IInvitationContext, IInvitationBlueprintContext
{

    private static final String INVITATION = "invitation"; //$NON-NLS-1$
    private static final String BLUEPRINT = "blueprint"; //$NON-NLS-1$
    
    @Override
    public ClientInvitation getInvitation() 
    {
        // If an object of another type is stored under this key elsewhere, this cast throws
        // ClassCastException.
        return (ClientInvitation)data.getData( INVITATION );
    }

    @Override
    public void setInvitation(ClientInvitation inviteRecord) 
    {
        data.setData( INVITATION, inviteRecord );
    }
    
    @Override
    public IClientBlueprintMeta getBlueprint()
    {
        return (IClientBlueprintMeta)data.getData( BLUEPRINT );
    }
    
    @Override
    public void setBlueprint( IClientBlueprintMeta blueprint )
    {
        data.setData( BLUEPRINT, blueprint );
    }

    public IStatus validate() 
    {
        return Status.OK_STATUS;
    }

}
