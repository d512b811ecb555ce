/*
 * Binary reply that holds the file to stream, with the status set through the inherited setter
 * when it is constructed with a file.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import java.io.File;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IStatus;

/**
 * Streams one file; the file itself is known on the server side only.
 */
@XmlRootElement(name = "workspace-task-download-response")
public class WorkspaceTaskDownloadResponse extends BinaryWebServiceResponse {

	private File file;

	/**
	 * No-argument constructor needed by JAXB; it leaves file and status unset.
	 */
	public WorkspaceTaskDownloadResponse() {
	}

	public WorkspaceTaskDownloadResponse(File file, IStatus status) {
		this.file = file;
		setStatus(status);
	}

	/**
	 * Marked XmlTransient, so the file is never marshalled, and an unmarshalled reply always has a
	 * null file.
	 */
	@XmlTransient
	public File getFile() {
		return file;
	}
}
