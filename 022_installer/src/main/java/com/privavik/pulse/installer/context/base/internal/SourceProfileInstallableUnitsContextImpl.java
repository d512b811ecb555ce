/*
 * Stores three inputs that describe the source profile in the shared context data: the list of
 * installable units, the source URIs, and a sorted set of JRE installable units. Each getter
 * returns the stored object with an unchecked cast to the declared generic type. A value stored
 * under the same key must therefore match that type, or its later use fails with a
 * ClassCastException.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SourceProfileInstallableUnitsContextImpl extends TypedContext
        implements ISourceProfileInstallableUnitsContext {
    private static final String INSTALLABLE_UNITS = "ius";
    private static final String URIS = "uris";
    private static final String JRES_IU = "jreius";

    @Override
    public void init(IScopedContextProvider provider, IInstallerContextData data)
            throws TypedContextInitException {
        super.init(provider, data);
    }

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public List<IInstallableUnit> getInstallableUnits() {
        return (List<IInstallableUnit>) data.getData(INSTALLABLE_UNITS);
    }

    @Override
    public void setInstallableUnits(List<IInstallableUnit> units) {
        data.setData(INSTALLABLE_UNITS, units);
    }

    @Override
    public Collection<URI> getSourceURIs() {
        return (Collection<URI>) data.getData(URIS);
    }

    @Override
    public void setSourceURIs(Collection<URI> sources) {
        data.setData(URIS, sources);
    }

    /**
     * Kept as a SortedSet, so callers receive the JRE units in that set's own ordering.
     */
    public SortedSet<IInstallableUnit> getJREInstallableUnits() {
        return (SortedSet<IInstallableUnit>) data.getData(JRES_IU);
    }

    public void setJREInstallableUnits(
            SortedSet<IInstallableUnit> installableUnits) {
        data.setData(JRES_IU, installableUnits);

    }
}
