/*
 * Binary reply holding the file to send, where the two-argument constructor sets the file and the
 * status together and the no-argument one lets JAXB create instances when reading XML.
 */
package com.privavik.pulse.common.delivery.ws.logs;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import java.io.File;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IStatus;

/**
 * Streams one file; the file itself is known on the server side only.
 */
@XmlRootElement(name = "server-logs-download-response")
public class ServerLogsDownloadResponse extends BinaryWebServiceResponse {

	private File file;

	public ServerLogsDownloadResponse() {
	}

	public ServerLogsDownloadResponse(File file, IStatus status) {
		this.file = file;
		setStatus(status);
	}

	@XmlTransient
	public File getFile() {
		return file;
	}
}
