/*
 * Declares a typed context that holds a list of Eclipse p2 installable units, with a getter and a
 * setter over that list.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface IBundledInstallableUnitsContext extends ITypedContext {
    public List<IInstallableUnit> getInstallableUnits();
    public void setInstallableUnits(List<IInstallableUnit> ius);
}
