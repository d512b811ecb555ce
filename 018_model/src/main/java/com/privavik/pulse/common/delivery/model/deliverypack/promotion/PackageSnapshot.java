package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.osgi.framework.Version;

/**
 * A named snapshot of a promoted package: its version, label, description, when it was taken and
 * by which administrator. Ordered by version, parsed as an OSGi version.
 */
public class PackageSnapshot implements Comparable<PackageSnapshot> {

	private String version;
	private String label;
	private String description;
	private long when;
	private String administrator;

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

	@XmlAttribute(name = "when")
	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}

	@XmlAttribute(name = "administrator")
	public String getAdministrator() {
		return administrator;
	}

	public void setAdministrator(String administrator) {
		this.administrator = administrator;
	}

	/**
	 * A snapshot without a version sorts first; a malformed version throws
	 * IllegalArgumentException.
	 */
	@Override
	public int compareTo(PackageSnapshot other) {
		if (this == other)
			return 0;
		if (version == null)
			return other.version == null ? 0 : -1;
		if (other.version == null)
			return 1;
		return Version.parseVersion(version).compareTo(Version.parseVersion(other.version));
	}
}
