/*
 * Asks the snapshot/add endpoint of the WSADMIN service to keep the installers of one package
 * promotion as a snapshot. The guid and version together pick the promotion;
 * RemovePackageSnapshotRequest uses the same pair to remove it. A label and a description describe
 * the snapshot.
 */
package com.privavik.pulse.common.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Keeps the installers of a package promotion as a snapshot.
 */
@XmlRootElement(name = "add-package-snapshot-request")
public class AddPackageSnapshotRequest extends AuthenticatedWebServiceRequest<AddPackageSnapshotResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "snapshot/add");

	/**
	 * guid and version are written as attributes and are the only fields shared with the remove
	 * request.
	 */
	private String guid;
	private String version;
	/**
	 * A short attribute value, while the description below is a nested element and can hold longer
	 * text.
	 */
	private String label;
	private String description;

	@Override
	public Class<AddPackageSnapshotResponse> getResponseClass() {
		return AddPackageSnapshotResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "guid")
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "label")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
