/*
 * Holds one row of a package diff for JAXB, which binds the annotated getters to XML attributes.
 * Each property takes the attribute name given in its annotation, so softwareName is written as
 * name and the two versions as source-version and target-version.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * One software's change between two package versions: added (target version), removed (source
 * version) or upgraded (both), with its scope and type as the bundled package lists them.
 */
public class JetbrainsPackageSoftwareDiff {

	private String id;
	private String softwareName;
	private JetbrainsPackageDiffOperation operation;
	/**
	 * Either version may be null; JAXB writes no attribute for a null value, so an added entry
	 * carries only target-version and a removed one only source-version.
	 */
	private Version sourceVersion;
	private Version targetVersion;
	private String scope;
	private String type;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "name")
	public String getSoftwareName() {
		return softwareName;
	}

	public void setSoftwareName(String softwareName) {
		this.softwareName = softwareName;
	}

	@XmlAttribute(name = "operation")
	public JetbrainsPackageDiffOperation getOperation() {
		return operation;
	}

	public void setOperation(JetbrainsPackageDiffOperation operation) {
		this.operation = operation;
	}

	/**
	 * The adapter turns the OSGi Version into the attribute's string and back; the same adapter
	 * sits on target-version below.
	 */
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	@XmlAttribute(name = "source-version")
	public Version getSourceVersion() {
		return sourceVersion;
	}

	public void setSourceVersion(Version sourceVersion) {
		this.sourceVersion = sourceVersion;
	}

	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	@XmlAttribute(name = "target-version")
	public Version getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(Version targetVersion) {
		this.targetVersion = targetVersion;
	}

	@XmlAttribute(name = "scope")
	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@XmlAttribute(name = "type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
