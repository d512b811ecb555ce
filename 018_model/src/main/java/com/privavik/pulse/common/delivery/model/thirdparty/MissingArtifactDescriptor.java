package com.privavik.pulse.common.delivery.model.thirdparty;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A p2 artifact that a library's metadata names but that was not found when it was imported:
 * the artifact key's classifier, id and version.
 */
public class MissingArtifactDescriptor {

	private String classifier;
	private String id;
	private String version;

	@XmlAttribute(name = "classifier")
	public String getClassifier() {
		return classifier;
	}

	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
