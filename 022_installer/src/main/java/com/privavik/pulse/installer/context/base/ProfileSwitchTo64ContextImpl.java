/*
 * Stores the switch flag under one key in the inherited context data and reports it only on macOS;
 * validation always succeeds.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ProfileSwitchTo64ContextImpl extends TypedContext implements IProfileSwitchTo64Context
{
   private static final String SWITCH_ARCH = "switch_arch"; //$NON-NLS-1$

   public IStatus validate()
   {
      return Status.OK_STATUS;
   }

   public boolean isSwitchTo64()
   {
      // On any OS other than macosx the flag reads false, even though setSwitchTo64 stores it on
      // every platform.
      if(!"macosx".equals(Platform.getOS())) //$NON-NLS-1$
         return false;
      // An unset or null value reads as false.
      return Boolean.TRUE.equals(data.getData(SWITCH_ARCH));
   }

   public void setSwitchTo64( boolean switchTo64 )
   {
      data.setData(SWITCH_ARCH, switchTo64);
   }
}
