/*
 * Request for one workspace task file of a package, named by package guid and file name. It
 * expects WorkspaceTaskDownloadResponse from the workspace download path of WSBUILD.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the file workspace/<fileName> of a package.
 */
@XmlRootElement(name = "workspace-task-download-request")
public class WorkspaceTaskDownloadRequest extends AuthenticatedWebServiceRequest<WorkspaceTaskDownloadResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "cloud/workspace/download");

	/**
	 * Both values are attributes, and a null value is left out of the XML.
	 */
	private String packageGuid;
	/**
	 * Sent as a plain name; this request adds no path to it and makes no checks.
	 */
	private String fileName;

	@Override
	public Class<WorkspaceTaskDownloadResponse> getResponseClass() {
		return WorkspaceTaskDownloadResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "package-guid")
	public String getPackageGuid() {
		return packageGuid;
	}

	public void setPackageGuid(String packageGuid) {
		this.packageGuid = packageGuid;
	}

	@XmlAttribute(name = "file-name")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
