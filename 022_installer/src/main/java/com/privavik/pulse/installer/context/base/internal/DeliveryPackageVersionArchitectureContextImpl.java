/*
 * Stores and returns the chosen bundled delivery package version target under a single context
 * key. The getter returns whatever was last set, or null if the stored value is null. Validation
 * always succeeds.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryPackageVersionArchitectureContextImpl extends TypedContext implements ITypedContext,
      IDeliveryPackageVersionArchitectureContext
{
   private final static String ARCHITECTURE = "DELIVERY_PACKAGE_ARCHITECTURE"; //$NON-NLS-1$

   public IStatus validate()
   {
      return Status.OK_STATUS;
   }
   
   public void setArchitecture( BundledDeliveryPackageVersionTarget arch )
   {
      data.setData(ARCHITECTURE, arch);
   }
   
   public BundledDeliveryPackageVersionTarget getArchitecture()
   {
      // Throws ClassCastException if a different type was stored under this key.
      return (BundledDeliveryPackageVersionTarget)data.getData(ARCHITECTURE);
   }
}
