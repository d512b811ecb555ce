/*
 * Records in the shared context data the requirements that could not be met and the update site
 * URIs that were checked, so later steps can read them back through the typed getters. Values are
 * stored unchanged, and validate always reports OK.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IMissingSoftwareContext;

import java.net.URI;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IRequirement;

public class MissingSoftwareContextImpl
    extends TypedContext
    implements IMissingSoftwareContext
{
    
    private static final String REQS = "requirements"; //$NON-NLS-1$
    private static final String URIS = "uris"; //$NON-NLS-1$
    
    @Override
    @SuppressWarnings("unchecked")
    public List<IRequirement> getMissingRequirements() 
    {
        // This cast is unchecked, so a list of another element type fails only when its elements
        // are used.
        return (List<IRequirement>)data.getData( REQS );
    }

    @Override
    public void setMissingRequirements( List<IRequirement> reqs ) 
    {
        data.setData( REQS, reqs );
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<URI> getCheckedUpdateSites()
    {
        return (List<URI>)data.getData( URIS );
    }
    
    @Override
    public void setCheckedUpdateSites( List<URI> uris )
    {
        data.setData( URIS, uris );
    }

    public IStatus validate() 
    {
        return Status.OK_STATUS;
    }

}
