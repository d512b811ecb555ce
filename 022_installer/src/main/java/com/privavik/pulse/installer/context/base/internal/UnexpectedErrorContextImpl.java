/*
 * Gathers the unexpected errors met during a run in a list of IStatus objects kept in the context
 * data. It also holds a plain-text description of the problem and a failure point string. Each
 * error added is also logged as a warning in the install log.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.log.InstallLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UnexpectedErrorContextImpl extends TypedContext implements IUnexpectedErrorContext
{
	private static final String ERRORS = "errors";
	private static final String DESCRIPTION = "description"; 
	private static final String FAILURE_POINT = "failure-point"; 

	/**
	 * This only delegates to the superclass; the override adds no setup of its own.
	 */
	@Override
    public void init(IScopedContextProvider contextProvider, IInstallerContextData data) throws TypedContextInitException
	{
	    super.init(contextProvider, data);
	}
	
	public IStatus validate()
	{
		return Status.OK_STATUS;
	}

	@Override
	public void addError(IStatus status)
	{
		// addError treats a null result as "no list yet". The first call creates the list, stores
		// it under ERRORS, and then adds the status to that same local reference.
		List<IStatus> result = getErrors();
		if (result == null)
		{
			result = new ArrayList<IStatus>();
			this.data.setData(ERRORS, result);
		}
		result.add(status);
		// Each error is also logged at WARNING level with its message and exception, so the log
		// records it even if the list is never read.
		InstallLog.sequence().log(Level.WARNING, "Unexpected error occurred: " + status.getMessage(), status.getException()); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
    @Override
	public List<IStatus> getErrors()
	{
		// Returns the stored list itself, or whatever the context data gives for an unset key
		// before the first addError.
		return (List<IStatus>) this.data.getData(ERRORS);
	}

    @Override
    public void setSimpleErrorDescription (String description)
    {
        this.data.setData(DESCRIPTION, description);
    }

    @Override
    public String getSimpleErrorDescription ()
    {
        return (String)this.data.getData(DESCRIPTION);
    }

    @Override
    public String getFailurePoint ()
    {
        return (String)this.data.getData(FAILURE_POINT);
    }
    
    @Override
    public void setFailurePoint (String failurePoint)
    {
        this.data.setData(FAILURE_POINT, failurePoint);
    }
}
