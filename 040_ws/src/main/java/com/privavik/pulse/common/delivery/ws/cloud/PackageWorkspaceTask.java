/*
 * Describes one workspace task file sent with a package creation request. The name, checksum and
 * modification value are attributes, and the upload identifier is a nested element;
 * CreateDeliveryPackageRequest carries a list of these.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A workspace task file uploaded for a new package, stored as workspace/<fileName> in it.
 */
public class PackageWorkspaceTask {

	private String fileName;
	private String checksum;
	/**
	 * The field is a primitive long, so it is 0 unless set and reads as 0 when the attribute is
	 * missing.
	 */
	private long modifiedOn;
	/**
	 * A nested element because UploadedFileIdentifier is a structured type. It is null until set.
	 */
	private UploadedFileIdentifier identifier;

	@XmlAttribute(name = "file-name")
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@XmlAttribute(name = "modified-on")
	public long getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(long modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	@XmlElement(name = "identifier")
	public UploadedFileIdentifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(UploadedFileIdentifier identifier) {
		this.identifier = identifier;
	}
}
