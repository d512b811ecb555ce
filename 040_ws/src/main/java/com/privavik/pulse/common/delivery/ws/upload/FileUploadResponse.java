/*
 * Reply to one upload chunk, read and written as the file-upload-response XML root. Its only field
 * of its own is the file identifier, which the client puts into the chunks it sends next.
 */
package com.privavik.pulse.common.delivery.ws.upload;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;

/**
 * Answer of one FileUploadRequest chunk: the identifier the upload goes on under.
 */
@XmlRootElement(name = "file-upload-response")
public class FileUploadResponse extends AbstractDeliveryWebServiceResponse {

	private UploadedFileIdentifier fileIdentifier;

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}

	/**
	 * JAXB needs this no-argument constructor to build the reply when reading XML. The identifier
	 * stays null until it is set.
	 */
	public FileUploadResponse() {
	}

	public FileUploadResponse(UploadedFileIdentifier fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}

	/**
	 * Also passes the IStatus to the inherited setStatus, so a single constructor call gives a
	 * reply that carries both the identifier and a status.
	 */
	public FileUploadResponse(UploadedFileIdentifier fileIdentifier, IStatus status) {
		this.fileIdentifier = fileIdentifier;
		setStatus(status);
	}
}
