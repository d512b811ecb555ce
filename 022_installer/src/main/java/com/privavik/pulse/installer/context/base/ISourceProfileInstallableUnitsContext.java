package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * The installable units a profile is resolved from, the repositories they come from, and the
 * units of the JREs on offer.
 */
public interface ISourceProfileInstallableUnitsContext extends ITypedContext {

	public List<IInstallableUnit> getInstallableUnits();

	public void setInstallableUnits(List<IInstallableUnit> units);

	public Collection<URI> getSourceURIs();

	public void setSourceURIs(Collection<URI> sources);

	public SortedSet<IInstallableUnit> getJREInstallableUnits();

	public void setJREInstallableUnits(SortedSet<IInstallableUnit> installableUnits);
}
