/*
 * The single root object holding manually assigned license groups, written as the manual-licenses
 * XML file named by its MetaDataPath. Groups are kept in a SortedSet. Reloading takes over the
 * other instance's set, and validation accepts any content.
 */
package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "manual-licenses")
@MetaDataPath(base = "metrics", name = "manual-licenses.xml", nesting = 0, singleFile = true)
public class ManuallyAssignedLicenses extends ImmutableModelObject {

	private SortedSet<ManuallyAssignedLicenseGroup> licenseGroups;

	@XmlElement(name = "group")
	public SortedSet<ManuallyAssignedLicenseGroup> getLicenseGroups() {
		return licenseGroups;
	}

	public void setLicenseGroups(
			SortedSet<ManuallyAssignedLicenseGroup> licenseGroups) {
		this.licenseGroups = licenseGroups;
	}

	@Override
	public void doReload(ImmutableModelObject object) {
		ManuallyAssignedLicenses ma = (ManuallyAssignedLicenses) object;
		// The reference is shared, not copied, so later changes to the set show in both objects.
		this.licenseGroups = ma.licenseGroups;
	}

	@Override
	public IStatus validate() {
		// No content is checked, including a null group set.
		return Status.OK_STATUS;
	}

}
