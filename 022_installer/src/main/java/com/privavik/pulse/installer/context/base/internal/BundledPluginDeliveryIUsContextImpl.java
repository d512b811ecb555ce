/*
 * Keeps the bundled plugin delivery installable units in the context data as a map keyed by target
 * version, and derives from it the units a target needs. inferPrimaryIUsFor turns every
 * requirement of every software item in the target's plugin-from-installer into a p2 requirement.
 * It then keeps each of the target's units that satisfies at least one of those requirements, in
 * the order getIUsForTarget lists them. The map must be set before any target lookup.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBundledPluginDeliveryIUsContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MSoftware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;

public class BundledPluginDeliveryIUsContextImpl extends TypedContext implements IBundledPluginDeliveryIUsContext
{
   private static final String INSTALLABLE_UNITS = "ius"; //$NON-NLS-1$
      
   @Override
   public void init( IScopedContextProvider baseProvider, IInstallerContextData baseData ) throws TypedContextInitException
   {
      super.init(baseProvider, baseData);
   }

   public IStatus validate()
   {
      return Status.OK_STATUS;
   }

   @SuppressWarnings("unchecked")
   public Map<String, List<IInstallableUnit>> getInstallableUnits()
   {
      return (Map<String, List<IInstallableUnit>>)data.getData(INSTALLABLE_UNITS);
   }

   public void setInstallableUnits( Map<String, List<IInstallableUnit>> units )
   {
      data.setData(INSTALLABLE_UNITS, units);
   }

   public List<IInstallableUnit> getIUsForTarget( MEclipseTarget target )
   {
      // Requires the unit map to have been set first; a target whose version has no entry in the
      // map yields null.
      return getInstallableUnits().get(target.getVersion());
   }

   public List<IInstallableUnit> inferPrimaryIUsFor( MEclipseTarget target )
   {
      List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
      
      // create requirement set for the target to apply
      Collection<IRequirement> requirements = prepareRequirementsFor(target);
      
      // check which IUs for target satisfy the aggregated requirements
      for( IInstallableUnit unit : getIUsForTarget(target) )
      {
         // A unit is checked against each requirement in turn; with no requirements at all, no
         // unit is added.
         for( IRequirement requirement : requirements )
            if( unit.satisfies(requirement) ) {
               units.add(unit);
               // The break adds each unit at most once, even when it satisfies several
               // requirements.
               break;
            }
      }
      
      return units;
   }

   private Collection<IRequirement> prepareRequirementsFor( MEclipseTarget target )
   {
      List<IRequirement> requirements = new ArrayList<IRequirement>();
      
      // Requirements from all software items are flattened into one list; duplicates are kept and
      // only cause repeated checks.
      for( MSoftware software : target.getPluginFromInstaller().getSoftware() )
         for( MRequirement requirement : software.getRequirements() ) 
            requirements.add(makeRequirementFrom(requirement));
      
      return requirements;
   }

   private IRequirement makeRequirementFrom( MRequirement requirement )
   {
      // A requirement without a range gets VersionRange.emptyRange instead of a parsed range.
      VersionRange range = requirement.getRange() != null ? new VersionRange(requirement.getRange()) : VersionRange.emptyRange;
      // The remaining arguments give no filter, not optional and not multiple.
      return MetadataFactory.createRequirement(requirement.getNamespace(), requirement.getName(), range, null, false, false);
   }
}
