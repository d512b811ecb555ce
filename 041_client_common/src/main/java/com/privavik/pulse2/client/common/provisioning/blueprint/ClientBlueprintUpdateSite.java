/*
 * A site requirement is keyed by its url, so two sites with the same url conflict even if their
 * alias or flags differ. Both flags are always written, as true or false.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A site the blueprint's software may be drawn from, for its metadata, its artifacts or both.
 */
public class ClientBlueprintUpdateSite extends ClientBlueprintRequirement {

	static final String ELEMENT = "site";

	private String alias;
	private String updateSite;
	private boolean artifacts;
	private boolean metadata;

	@Override
	protected String getElementName() {
		return ELEMENT;
	}

	@Override
	protected String getKey() {
		return updateSite;
	}

	@Override
	protected void writeAttributes(Map<String, String> attributes) {
		attributes.put("alias", alias);
		attributes.put("url", updateSite);
		attributes.put("artifacts", String.valueOf(artifacts));
		attributes.put("metadata", String.valueOf(metadata));
	}

	@Override
	public void fromXML(Element element) {
		alias = attribute(element, "alias");
		updateSite = attribute(element, "url");
		// Unlike the attribute helper, getAttribute returns an empty string for a missing
		// attribute, so only an explicit "false" turns a flag off; absent means true.
		artifacts = !"false".equals(element.getAttribute("artifacts"));
		metadata = !"false".equals(element.getAttribute("metadata"));
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setUpdateSite(String updateSite) {
		this.updateSite = updateSite;
	}

	public boolean isArtifacts() {
		return artifacts;
	}

	public void setArtifacts(boolean artifacts) {
		this.artifacts = artifacts;
	}

	public boolean isMetadata() {
		return metadata;
	}

	public void setMetadata(boolean metadata) {
		this.metadata = metadata;
	}

	public URI getUpdateSiteURI() {
		// Trims before parsing, while the key keeps the untrimmed text; a malformed url throws
		// IllegalArgumentException.
		return updateSite == null ? null : URI.create(updateSite.trim());
	}
}
