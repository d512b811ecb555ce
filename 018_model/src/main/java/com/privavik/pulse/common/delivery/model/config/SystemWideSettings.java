/*
 * Holds system-wide settings, the group admin permissions and the admin console settings, read
 * from one XML file rooted at system-wide-settings. Alphabetical access order makes JAXB write
 * admin-console-settings before group-admin-permissions, whatever the order of the members here.
 * doReload copies another instance's settings in, and validate accepts every state.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "system-wide-settings")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "system-config", name = "system-wide-settings.xml", nesting = 0, singleFile = true)
public class SystemWideSettings extends ImmutableModelObject {

	private GroupAdminPermissions groupAdminPermisssions;

	private AdminConsoleSettings adminConsoleSettings;

	@XmlElement(name = "group-admin-permissions")
	public GroupAdminPermissions getGroupAdminPermisssions() {
		return groupAdminPermisssions;
	}

	public void setGroupAdminPermisssions(
			GroupAdminPermissions groupAdminPermisssions) {
		this.groupAdminPermisssions = groupAdminPermisssions;
	}

	@XmlElement(name = "admin-console-settings")
	public AdminConsoleSettings getAdminConsoleSettings() {
		return adminConsoleSettings;
	}

	public void setAdminConsoleSettings(
			AdminConsoleSettings adminConsoleSettings) {
		this.adminConsoleSettings = adminConsoleSettings;
	}

	@Override
	public void doReload(ImmutableModelObject obj) {
		// Throws ClassCastException unless obj is a SystemWideSettings. Both nested objects are
		// taken by reference through the setters, not copied.
		SystemWideSettings settings = (SystemWideSettings) obj;
		// Update the settings data
		setGroupAdminPermisssions(settings.getGroupAdminPermisssions());
		setAdminConsoleSettings(settings.getAdminConsoleSettings());
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

}
