/*
 * Maps an environmental policy to and from XML with JAXB. The policy groups settings objects taken
 * from the delivery-package model together with a sorted set of extra components. The id drives
 * ordering, the relative path and validation. doReload copies the settings and components from a
 * same-class source by reference, while the id stays as it was. toString shows only the title.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageExtraSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageLaunching;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperties;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "environmental-policy")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/environmental-policies", nesting = 1, name = "environmental-policy.xml")
public class EnvironmentalPolicy extends VersionedModelObject implements Comparable<EnvironmentalPolicy> {

	private String id;
	
	private String title;

	private DeliveryPackageLaunching launching;
	
	private DeliveryPackageProperties properties;

	private DeliveryPackageWorkspaceTasks workspaceTasks;

	private DeliveryPackageExtraSoftware extraSoftware;

	/**
	 * A SortedSet, so its ordering decides both iteration order and which components count as
	 * duplicates.
	 */
	private SortedSet<EnvironmentalPolicyComponent> extraComponents;

	
	/**
	 * Both id and title are marked required in the schema, but validate checks only the id.
	 */
	@XmlAttribute(name ="id", required = true)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "title", required = true)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "launching")
	public DeliveryPackageLaunching getLaunching() {
		return launching;
	}

	public void setLaunching(DeliveryPackageLaunching launching) {
		this.launching = launching;
	}

	@XmlElement(name = "properties")
	public DeliveryPackageProperties getProperties() {
		return properties;
	}

	public void setProperties(DeliveryPackageProperties properties) {
		this.properties = properties;
	}

	@XmlElement(name = "workspace-tasks")
	public DeliveryPackageWorkspaceTasks getWorkspaceTasks() {
		return workspaceTasks;
	}

	public void setWorkspaceTasks(DeliveryPackageWorkspaceTasks workspaceTasks) {
		this.workspaceTasks = workspaceTasks;
	}

	@XmlElement(name = "extra-software")
	public DeliveryPackageExtraSoftware getExtraSoftware() {
		return extraSoftware;
	}

	public void setExtraSoftware(DeliveryPackageExtraSoftware extraSoftware) {
		this.extraSoftware = extraSoftware;
	}

	/**
	 * The wrapper makes the XML a single extra-components element with one component child per set
	 * entry. A null set writes no wrapper at all.
	 */
	@XmlElementWrapper(name = "extra-components")
	@XmlElement(name = "component")
	public SortedSet<EnvironmentalPolicyComponent> getExtraComponents() {
		return extraComponents;
	}

	public void setExtraComponents(
			SortedSet<EnvironmentalPolicyComponent> extraComponents) {
		this.extraComponents = extraComponents;
	}	
	
	@Override
	public int compareTo(EnvironmentalPolicy o_) {
		if (this == o_) {
			return 0;
		}
		return CompareUtil.nullSafeCompare(getId(), o_.getId());
	}

	@Override
	public String getRelativeVCPathUnderBase() {
		return getId() + "/";
	}
	
	@Override
	public void doReload(VersionedModelObject source_) {
		EnvironmentalPolicy other = (EnvironmentalPolicy) source_;
		this.title = other.title;
		this.launching = other.launching;
		this.properties = other.properties;
		this.workspaceTasks = other.workspaceTasks;
		this.extraSoftware = other.extraSoftware;
		this.extraComponents = other.extraComponents;
		this.setDeleted(other.isDeleted());
	}	
	
	/**
	 * Gives the title in braces, for example "{Default}". A null title gives "{null}", and the id
	 * is never shown.
	 */
	public String toString() {
		return "{"+getTitle()+"}";
	}
	
	/**
	 * Returns the status from invalidAttribute when the id is null. Every other state, including a
	 * null title, counts as valid.
	 */
	public IStatus validate() {
		if (id == null) {
			return invalidAttribute("id");
		}
		return Status.OK_STATUS;
	}
}
