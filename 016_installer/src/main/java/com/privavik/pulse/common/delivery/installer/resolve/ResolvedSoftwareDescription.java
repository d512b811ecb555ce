/*
 * Software description whose values are all fixed at construction. Resolving builds a
 * BundledDeliveryPackageVersionSoftware from those values and never consults the queryable.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.osgi.framework.Version;

public class ResolvedSoftwareDescription implements ISoftwareDescription {
    private String title;
    /**
     * This is the OSGi framework Version, not the p2 metadata Version used elsewhere in this
     * package.
     */
    private Version version;
    private final String id;
    private final String scope;
    private boolean nestedBasedOn;

    public ResolvedSoftwareDescription(String title, Version version, String id, String scope, boolean nestedBasedOn) {
        super();
        this.title = title;
        this.version = version;
        this.id = id;
        this.scope = scope;
        this.nestedBasedOn = nestedBasedOn;
    }

    @Override
    public BundledDeliveryPackageVersionSoftware resolveSoftware(
            IQueryable<IInstallableUnit> queryable) {
        // Each call returns a new object, and its type is always "exposedsoftware" whatever the
        // inputs.
        BundledDeliveryPackageVersionSoftware software = new BundledDeliveryPackageVersionSoftware();
        software.setTitle(title);
        software.setVersion(version);
        software.setId(id);
        software.setScope(scope);
        software.setType("exposedsoftware");
        software.setNestedWithBasedOn(nestedBasedOn);
        return software;
    }

}
