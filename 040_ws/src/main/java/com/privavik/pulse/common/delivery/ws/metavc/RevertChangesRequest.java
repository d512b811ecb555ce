/*
 * Request for the metavc/revert call of the WSADMIN type: version-path and version go out as
 * attributes and the files as a wrapped list, answered by RevertChangesResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the given files as they are in version of versionPath.
 */
@XmlRootElement(name = "revert-changes-request")
public class RevertChangesRequest extends AuthenticatedWebServiceRequest<RevertChangesResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "metavc/revert");

	private String versionPath;
	private String version;
	/**
	 * Unlike CommitRequest's sets, this one has no initializer, so it is null until set; a null
	 * set writes no files wrapper at all.
	 */
	private SortedSet<VCFile> files;

	@Override
	public Class<RevertChangesResponse> getResponseClass() {
		return RevertChangesResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "version-path")
	public String getVersionPath() {
		return versionPath;
	}

	public void setVersionPath(String versionPath) {
		this.versionPath = versionPath;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Entries appear as file children of files in the set's sorted order; if the set's ordering
	 * treats two files as equal, only one of them is kept.
	 */
	@XmlElementWrapper(name = "files")
	@XmlElement(name = "file")
	public SortedSet<VCFile> getFiles() {
		return files;
	}

	public void setFiles(SortedSet<VCFile> files) {
		this.files = files;
	}
}
