/*
 * Tracks the external lineup location and the outcome of checking it: the URI, whether an
 * automatic location was tried, and whether the check failed and why. Each value lives under its
 * own key in the context data. The boolean getters read an unset value as false.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IExternalLineupLocationContext;

import java.net.URI;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ExternalLineupLocationContextImpl extends TypedContext implements IExternalLineupLocationContext
{
   /**
    * As an expression this constant obscures the java.net.URI class name, while cast and return
    * types still resolve to the class.
    */
   private static final String URI = "uri"; //$NON-NLS-1$
   private static final String TRIED_AUTOMATIC = "triedAutomatic"; //$NON-NLS-1$
   private static final String FAILED = "failed"; //$NON-NLS-1$
   private static final String REASON = "reason"; //$NON-NLS-1$

   public IStatus validate()
   {
      return Status.OK_STATUS;
   }
   
   public URI getExternalLineupLocation()
   {
      return (URI)data.getData(URI);
   }

   public void setExternalLineupLocation( URI uri )
   {
      data.setData(URI, uri);
   }
   
   public boolean hasTriedAutomaticLocation()
   {
      Boolean result = (Boolean)data.getData(TRIED_AUTOMATIC);
      return result == null ? false : result.booleanValue();
   }

   public void setTriedAutomaticLocation( boolean triedAutomatic )
   {
      data.setData(TRIED_AUTOMATIC, new Boolean(triedAutomatic));
   }

   public boolean hasFailedLocationCheck()
   {
      Boolean result = (Boolean)data.getData(FAILED);
      return result == null ? false : result.booleanValue();
   }
   
   public String getFailedLocationCheckReason()
   {
      return (String)data.getData(REASON);
   }
   
   /**
    * Both values are overwritten on each call, so passing false with a null reason clears a
    * previous failure completely.
    */
   public void setFailedLocationCheck( boolean failed, String reason )
   {
      data.setData(FAILED, new Boolean(failed));
      data.setData(REASON, reason);
   }
}
