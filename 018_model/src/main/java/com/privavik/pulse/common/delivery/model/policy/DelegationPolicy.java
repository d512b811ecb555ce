/*
 * Maps a delegation policy to and from XML with JAXB and keeps it as a versioned model object. The
 * policy is a set of optional FlagValue switches, and for each one a has-method checks only
 * whether it is present. Ordering, the relative path and validation all depend on the id. doReload
 * copies every field from a source of the same class, and that includes the id.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The alphabetical access order sorts the XML elements by property name, not by the order of the
 * fields.
 */
@XmlRootElement(name = "delegation-policy")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/delegation-policies", nesting = 1, name = "delegation-policy.xml")
public class DelegationPolicy extends VersionedModelObject implements
		Comparable<DelegationPolicy> {

	private String id;

	private String title;

	private FlagValue software;

	private FlagValue workspaceTasks;

	private FlagValue branding;

	private FlagValue notifications;

	private FlagValue groupAssignment;

	private FlagValue relinkSecondary;

	private FlagValue manageSnapshots;

	private FlagValue promotePackages;

	private FlagValue installPrimaryPackage;

	private FlagValue promoteSecondaryPackages;
	
	private FlagValue controlAuthenticationLevel;

	/**
	 * A same-instance check returns 0 early. Otherwise only the ids are compared, so the title and
	 * the flags have no effect on the order.
	 */
	@Override
	public int compareTo(DelegationPolicy o_) {
		if (this == o_) {
			return 0;
		}
		return CompareUtil.nullSafeCompare(getId(), o_.getId());
	}	

	@Override
	public String getRelativeVCPathUnderBase() {
		return getId()+"/";
	}
	
	@Override
	public void doReload(VersionedModelObject source_) {
		DelegationPolicy other = (DelegationPolicy) source_;
		this.branding = other.branding;
		this.groupAssignment = other.groupAssignment;
		this.id = other.id;
		this.title = other.title;
		this.installPrimaryPackage = other.installPrimaryPackage;
		this.manageSnapshots = other.manageSnapshots;
		this.notifications = other.notifications;
		this.promotePackages = other.promotePackages;
		this.promoteSecondaryPackages = other.promoteSecondaryPackages;
		this.relinkSecondary = other.relinkSecondary;
		this.software = other.software;
		this.workspaceTasks = other.workspaceTasks;	
		this.controlAuthenticationLevel = other.controlAuthenticationLevel;
		// The deleted state is taken from the source too, which keeps a reloaded copy in line with
		// a deletion.
		this.setDeleted(other.isDeleted());
	}
	
	/**
	 * Only the id is required here. An absent title or absent flags still return Status.OK_STATUS.
	 */
	public IStatus validate() {
		if (id == null) {
			return invalidAttribute("id");
		}
		return Status.OK_STATUS;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "software")
	public FlagValue getSoftware() {
		return software;
	}

	public void setSoftware(FlagValue software) {
		this.software = software;
	}

	/**
	 * These has-methods read the field directly instead of going through the getter. A present
	 * FlagValue counts whatever value it holds.
	 */
	public boolean hasSoftware() {
		return software != null;
	}

	/**
	 * The XML name "workspace-settings" does not match the property name workspaceTasks, so stored
	 * files depend on this exact string.
	 */
	@XmlElement(name = "workspace-settings")
	public FlagValue getWorkspaceTasks() {
		return workspaceTasks;
	}

	public void setWorkspaceTasks(FlagValue workspaceTasks) {
		this.workspaceTasks = workspaceTasks;
	}

	public boolean hasWorkspaceTasks() {
		return workspaceTasks != null;
	}

	@XmlElement(name = "branding")
	public FlagValue getBranding() {
		return branding;
	}

	public void setBranding(FlagValue branding) {
		this.branding = branding;
	}

	public boolean hasBranding() {
		return branding != null;
	}

	@XmlElement(name = "notifications")
	public FlagValue getNotifications() {
		return notifications;
	}

	public void setNotifications(FlagValue notifications) {
		this.notifications = notifications;
	}

	public boolean hasNotifications() {
		return notifications != null;
	}

	@XmlElement(name = "group-assignment")
	public FlagValue getGroupAssignment() {
		return groupAssignment;
	}

	public void setGroupAssignment(FlagValue groupAssignment) {
		this.groupAssignment = groupAssignment;
	}

	public boolean hasGroupAssignment() {
		return groupAssignment != null;
	}

	@XmlElement(name = "relink-secondary")
	public FlagValue getRelinkSecondary() {
		return relinkSecondary;
	}

	public void setRelinkSecondary(FlagValue relinkSecondary) {
		this.relinkSecondary = relinkSecondary;
	}

	public boolean hasRelinkSecondary() {
		return relinkSecondary != null;
	}

	/**
	 * The element is singular ("manage-snapshot") while the property is plural. Both have to stay
	 * as they are for existing XML to be read.
	 */
	@XmlElement(name = "manage-snapshot")
	public FlagValue getManageSnapshots() {
		return manageSnapshots;
	}

	public void setManageSnapshots(FlagValue manageSnapshots) {
		this.manageSnapshots = manageSnapshots;
	}

	public boolean hasManageSnapshots() {
		return manageSnapshots != null;
	}

	@XmlElement(name = "promote-packages")
	public FlagValue getPromotePackages() {
		return promotePackages;
	}

	public void setPromotePackages(FlagValue promotePackages) {
		this.promotePackages = promotePackages;
	}

	public boolean hasPromotePackages() {
		return promotePackages != null;
	}

	@XmlElement(name = "install-primary-package")
	public FlagValue getInstallPrimaryPackage() {
		return installPrimaryPackage;
	}

	public void setInstallPrimaryPackage(FlagValue installPrimaryPackage) {
		this.installPrimaryPackage = installPrimaryPackage;
	}

	public boolean hasInstallPrimaryPackage() {
		return installPrimaryPackage != null;
	}

	@XmlElement(name = "promote-secondary-packages")
	public FlagValue getPromoteSecondaryPackages() {
		return promoteSecondaryPackages;
	}

	public void setPromoteSecondaryPackages(FlagValue promoteSecondaryPackages) {
		this.promoteSecondaryPackages = promoteSecondaryPackages;
	}

	public boolean hasPromoteSecondaryPackages() {
		return promoteSecondaryPackages != null;
	}

	/**
	 * The element name "control-authentication" drops the "Level" that the property name has.
	 */
	@XmlElement(name = "control-authentication")
	public FlagValue getControlAuthenticationLevel() {
		return controlAuthenticationLevel;
	}

	public void setControlAuthenticationLevel(
			FlagValue controlAuthenticationLevel) {
		this.controlAuthenticationLevel = controlAuthenticationLevel;
	}

	public boolean hasControlAuthenticationLevel() {
		return controlAuthenticationLevel != null;
	}
}
