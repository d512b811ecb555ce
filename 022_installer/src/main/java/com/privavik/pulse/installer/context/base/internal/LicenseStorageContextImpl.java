/*
 * Keeps two license sets, accepted and unaccepted, in the shared context data under separate keys.
 * Setters store the sets as given and getters cast them back. validate always reports OK, so
 * nothing here keeps the two sets consistent with each other.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ILicenseStorageContext;
import com.privavik.pulse.installer.license.License;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LicenseStorageContextImpl 
    extends TypedContext
    implements ILicenseStorageContext
{

    private static final String ACCEPTED_LICENSES = "accepted_licenses"; //$NON-NLS-1$
    private static final String UNACCEPTED_LICENSES = "unaccepted_licenses"; //$NON-NLS-1$
    
    @Override
    @SuppressWarnings("unchecked")
    public Set<License> getAcceptedLicenses() 
    {
        // This cast is unchecked, so the element types are not verified. A set of another element
        // type only fails when its elements are used.
        return (Set<License>)data.getData( ACCEPTED_LICENSES );
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<License> getUnacceptedLicenses() 
    {
        return (Set<License>)data.getData( UNACCEPTED_LICENSES );
    }

    @Override
    public void setAcceptedLicenses(Set<License> licenses) 
    {
        data.setData( ACCEPTED_LICENSES, licenses );
    }

    @Override
    public void setUnacceptedLicenses(Set<License> licenses) 
    {
        data.setData( UNACCEPTED_LICENSES, licenses );
    }

    public IStatus validate() 
    {
        return Status.OK_STATUS;
    }

}
