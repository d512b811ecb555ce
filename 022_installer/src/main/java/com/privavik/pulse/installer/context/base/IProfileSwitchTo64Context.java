/*
 * Typed context contract for reading and writing one boolean flag about switching to 64-bit.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IProfileSwitchTo64Context extends ITypedContext
{
   public boolean isSwitchTo64();
   
   public void setSwitchTo64( boolean switchTo64 );
}
