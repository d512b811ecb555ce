/*
 * Request for the metavc/file call of the WSADMIN type; all four fields are attributes of
 * retrieve-file-request, and the reply is named as RetrieveFileResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for one file of a versioned root, at the given version or the latest one.
 */
@XmlRootElement(name = "retrieve-file-request")
public class RetrieveFileRequest extends AuthenticatedWebServiceRequest<RetrieveFileResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "metavc/file");

	private String versionedRootPath;
	private String filePath;
	/**
	 * A null version is omitted from the XML, while latestFromServer, being a primitive, is always
	 * written, as false when never set.
	 */
	private String version;
	private boolean latestFromServer;

	@Override
	public Class<RetrieveFileResponse> getResponseClass() {
		return RetrieveFileResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "versioned-root-path")
	public String getVersionedRootPath() {
		return versionedRootPath;
	}

	public void setVersionedRootPath(String versionedRootPath) {
		this.versionedRootPath = versionedRootPath;
	}

	@XmlAttribute(name = "file-path")
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * An incoming request without this attribute leaves the field at false, since the setter is
	 * then never called; for example, a request carrying only file-path and version reads back
	 * with latestFromServer false.
	 */
	@XmlAttribute(name = "latest-from-server")
	public boolean getLatestFromServer() {
		return latestFromServer;
	}

	public void setLatestFromServer(boolean latestFromServer) {
		this.latestFromServer = latestFromServer;
	}
}
