/*
 * The single root object holding every user group, written as the delivery-group-users XML file
 * named by its MetaDataPath. Groups sit in a SortedSet ordered by group id. A freshly created
 * instance gets its non-version-controlled path from initializeNewGroupUsers. Reloading takes over
 * the other instance's set, and validation accepts any content.
 */
package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "delivery-group-users")
@MetaDataPath(base = "system-config", name = "delivery-group-users.xml", nesting = 0, singleFile = true)
public class DeliveryGroupUsers extends ImmutableModelObject {

	private SortedSet<DeliveryGroupUserGroup> groups;

	public void initializeNewGroupUsers() {
		// The path is fixed to /system-config, matching the base directory named in the
		// MetaDataPath annotation.
		super.setNonVCPath(new Path("/system-config"));
	}

	@XmlElement(name = "group")
	public SortedSet<DeliveryGroupUserGroup> getGroups() {
		return groups;
	}

	public void setGroups(SortedSet<DeliveryGroupUserGroup> groups) {
		this.groups = groups;
	}


	@Override
	public void doReload(ImmutableModelObject object) {
		DeliveryGroupUsers other = (DeliveryGroupUsers) object;
		// The reference is shared, not copied, so both objects see later changes to the same set.
		this.groups = other.groups;
	}

	@Override
	public IStatus validate() { 
		// No content is checked, including a null group set.
		return Status.OK_STATUS;
	}

}
