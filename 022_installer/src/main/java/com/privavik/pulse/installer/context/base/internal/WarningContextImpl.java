/*
 * Gathers installer warnings in a list kept in the context data, and hasWarnings reports whether
 * that list has been created. validate always returns OK.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WarningContextImpl extends TypedContext implements IInstallerWarningContext
{
    private static final String WARNINGS = "installer_warnings";
    
    public IStatus validate()
    {
        return Status.OK_STATUS;
    }

    public void addWarning(IStatus status)
    {
        // The list is created the first time a warning is added. The status is then added to
        // whatever list the context data returns for the key.
        if (data.getData(WARNINGS) == null)
        {
            data.setData(WARNINGS, new ArrayList<IStatus>());
        }
        
        ((List<IStatus>)data.getData(WARNINGS)).add(status);
    }

    @SuppressWarnings("unchecked")
    public List<IStatus> getWarnings()
    {
        if (data.getData(WARNINGS) != null)
            return (List<IStatus>) data.getData(WARNINGS);
        else
            return null;
    }

    /**
     * This returns true whenever a list exists under the key. In this class that happens only
     * through addWarning, but an empty list stored there by other code would also count as having
     * warnings.
     */
    public boolean hasWarnings()
    {
        if (getWarnings() != null)
            return true;
        else
            return false;
    }

}
