/*
 * Request to create a delivery package from a template under a new name, adding extra software
 * entries and workspace task files. It expects CreateDeliveryPackageResponse from the package
 * create path of WSBUILD. Names and the override are attributes, and each list is written inside a
 * wrapper element with one child element per entry.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a package from a template package under a new name, with extra software and workspace
 * tasks added to it.
 */
@XmlRootElement(name = "create-delivery-package-request")
public class CreateDeliveryPackageRequest extends AuthenticatedWebServiceRequest<CreateDeliveryPackageResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "cloud/package/create");

	/**
	 * Each String field is an optional attribute, and a null value is not written.
	 */
	private String packageName;
	private String templatePackage;
	private String userPackage;
	private String securityOverride;
	/**
	 * Starts as an empty list, so callers can add entries through getExtraSoftware() without
	 * setting a list first. The getter returns this live list, not a copy.
	 */
	private List<String> extraSoftware = new ArrayList<String>();
	/**
	 * Unlike extraSoftware, this starts as null. getWorkspaceTasks() returns null until
	 * setWorkspaceTasks is called, so adding to it directly before then would throw a
	 * NullPointerException.
	 */
	private List<PackageWorkspaceTask> workspaceTasks;

	@Override
	public Class<CreateDeliveryPackageResponse> getResponseClass() {
		return CreateDeliveryPackageResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "package-name")
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@XmlAttribute(name = "template-package")
	public String getTemplatePackage() {
		return templatePackage;
	}

	public void setTemplatePackage(String templatePackage) {
		this.templatePackage = templatePackage;
	}

	@XmlAttribute(name = "user-package")
	public String getUserPackage() {
		return userPackage;
	}

	public void setUserPackage(String userPackage) {
		this.userPackage = userPackage;
	}

	@XmlAttribute(name = "security-override")
	public String getSecurityOverride() {
		return securityOverride;
	}

	public void setSecurityOverride(String securityOverride) {
		this.securityOverride = securityOverride;
	}

	/**
	 * Entries of the form "pack.<ref>.<software>[::<optional>]", "component.<x>::<id>" or
	 * "eclipsesite.<x>::<id>".
	 */
	@XmlElementWrapper(name = "extra-software")
	@XmlElement(name = "software")
	public List<String> getExtraSoftware() {
		return extraSoftware;
	}

	public void setExtraSoftware(List<String> extraSoftware) {
		this.extraSoftware = extraSoftware;
	}

	/**
	 * Written as a workspace-tasks wrapper holding one workspace-task element per entry, each a
	 * PackageWorkspaceTask with its attributes and nested identifier.
	 */
	@XmlElementWrapper(name = "workspace-tasks")
	@XmlElement(name = "workspace-task")
	public List<PackageWorkspaceTask> getWorkspaceTasks() {
		return workspaceTasks;
	}

	public void setWorkspaceTasks(List<PackageWorkspaceTask> workspaceTasks) {
		this.workspaceTasks = workspaceTasks;
	}
}
