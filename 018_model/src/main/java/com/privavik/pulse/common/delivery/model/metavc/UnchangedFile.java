/*
 * Records that a file was not changed in a commit and which version it is taken from, ordered by
 * file name.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file")
public class UnchangedFile implements Comparable<UnchangedFile> {
	private String fileName;
	private String fromVersion;

	@XmlAttribute(required = true)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@XmlAttribute(required = true, name = "version")
	public String getFromVersion() {
		return fromVersion;
	}

	public void setFromVersion(String fromVersion) {
		this.fromVersion = fromVersion;
	}

	@Override
	public int compareTo(UnchangedFile o) {
		if (this == o)
			return 0;
		// Orders by name only, so two entries for the same file with different versions compare as
		// equal, and a sorted set keeps the first one added.
		return getFileName().compareTo(o.getFileName());
	}
	
	@Override
	public String toString() {		
		return fileName +":"+ fromVersion; 
	}

}
