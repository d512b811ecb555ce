/*
 * Declares a typed context that maps String keys to lists of p2 installable units. Two lookups
 * take an MEclipseTarget, and each returns a list of units.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.MEclipseTarget;

import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface IBundledPluginDeliveryIUsContext extends ITypedContext {
    public Map<String, List<IInstallableUnit>> getInstallableUnits();
    public void setInstallableUnits(Map<String, List<IInstallableUnit>> ius);
    public List<IInstallableUnit> getIUsForTarget(MEclipseTarget target);
    public List<IInstallableUnit> inferPrimaryIUsFor(MEclipseTarget target);
}
