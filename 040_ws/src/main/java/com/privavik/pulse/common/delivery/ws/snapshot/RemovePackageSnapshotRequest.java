/*
 * Asks the snapshot/remove endpoint of the WSADMIN service to drop the snapshot of a package
 * promotion. It names the snapshot by the same guid and version pair that
 * AddPackageSnapshotRequest used to create it.
 */
package com.privavik.pulse.common.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "remove-package-snapshot-request")
public class RemovePackageSnapshotRequest extends AuthenticatedWebServiceRequest<RemovePackageSnapshotResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "snapshot/remove");

	/**
	 * Both parts are needed, because a guid alone may cover several versions.
	 */
	private String guid;
	private String version;

	@Override
	public Class<RemovePackageSnapshotResponse> getResponseClass() {
		return RemovePackageSnapshotResponse.class;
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
}
