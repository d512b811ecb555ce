/*
 * Records the last version at which migration ran, as the migration XML root whose version
 * attribute is converted through VersionXmlAdapter. initializeNewMigration sets the fixed path for
 * a newly created instance, doReload copies the version from another loaded instance, and validate
 * accepts any state.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.system;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

@MetaDataPath(base = "system-config", name = "migration.xml", nesting = 0, singleFile = true)
@XmlRootElement(name = "migration")
public class DeliveryMigration extends ImmutableModelObject {

    /**
     * Null until it is set, reloaded or read from XML.
     */
    private Version lastRunVersion;
    
    public void initializeNewMigration()
    {
        // Uses the same system-config segment named as the base in the class annotation.
        setNonVCPath(new Path("/system-config"));
    }

    public void setLastRunVersion(Version lastRunVersion) {
        this.lastRunVersion = lastRunVersion;
    }

    @XmlAttribute(name = "last-run-version")
    @XmlJavaTypeAdapter(VersionXmlAdapter.class )
    public Version getLastRunVersion() {
        return lastRunVersion;
    }

    @Override
    public void doReload(ImmutableModelObject original) {
        // Casts without a check, so original must be a DeliveryMigration or a ClassCastException
        // follows.
        DeliveryMigration typed = (DeliveryMigration) original;
        this.lastRunVersion = typed.lastRunVersion;
    }

    @Override
    public IStatus validate() {
        return Status.OK_STATUS;
    }
}
