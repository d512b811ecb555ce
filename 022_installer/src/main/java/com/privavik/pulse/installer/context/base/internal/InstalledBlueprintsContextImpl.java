/*
 * Keeps the set of installed client blueprints under one context key. The setter stores the given
 * set and the getter casts it back unchecked; validation always succeeds.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InstalledBlueprintsContextImpl extends TypedContext implements IInstalledBlueprintsContext
{
   private static final String INSTALLED_BLUEPRINTS = "installed_blueprints"; //$NON-NLS-1$

   public IStatus validate()
   {
      return Status.OK_STATUS;
   }
   
   @SuppressWarnings("unchecked")
   public Set<ClientBlueprint> getInstalledBlueprints()
   {
      // Returns null when nothing has been stored; the unchecked cast does not verify the element
      // types.
      return (Set<ClientBlueprint>)data.getData(INSTALLED_BLUEPRINTS);
   }

   public void setInstalledBlueprints( Set<ClientBlueprint> blueprints )
   {
      data.setData(INSTALLED_BLUEPRINTS, blueprints);
   }
}
