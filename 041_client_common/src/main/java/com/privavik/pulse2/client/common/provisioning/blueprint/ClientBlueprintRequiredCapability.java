/*
 * Holds a requirement on a p2 capability, keyed by namespace and name, so two capabilities with
 * the same namespace and name conflict whatever their ranges or sites. The range is written with
 * toString and read back with VersionRange.create, and an absent range reads as the empty range.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * A capability the blueprint requires (in p2 terms a namespace, a name and a version range, such
 * as an installable unit), optionally with the update site it comes from.
 */
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {

	static final String ELEMENT = "requirement";

	private String namespace;
	private String name;
	/**
	 * Starts as the empty range, the same value fromXML gives when the range attribute is missing.
	 */
	private VersionRange omniRange = VersionRange.emptyRange;
	private URI updateSiteURI;

	@Override
	protected String getElementName() {
		return ELEMENT;
	}

	@Override
	protected String getKey() {
		// For example, namespace org.eclipse.equinox.p2.iu and name a.b give the key
		// org.eclipse.equinox.p2.iu/a.b. A null part shows as null, so the key itself is never
		// null.
		return namespace + "/" + name;
	}

	@Override
	public boolean isValid() {
		// Checks the fields directly, because the key built from them is never null and the
		// inherited check would pass.
		return namespace != null && name != null && omniRange != null;
	}

	@Override
	protected void writeAttributes(Map<String, String> attributes) {
		attributes.put("namespace", namespace);
		attributes.put("name", name);
		// A null range is left out of the XML and reads back as the empty range.
		attributes.put("range", omniRange == null ? null : omniRange.toString());
		attributes.put("site", updateSiteURI == null ? null : updateSiteURI.toString());
	}

	@Override
	public void fromXML(Element element) {
		namespace = attribute(element, "namespace");
		name = attribute(element, "name");
		String range = attribute(element, "range");
		omniRange = range == null ? VersionRange.emptyRange : VersionRange.create(range);
		String site = attribute(element, "site");
		// URI.create throws IllegalArgumentException for a malformed site.
		updateSiteURI = site == null ? null : URI.create(site);
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public VersionRange getOmniRange() {
		return omniRange;
	}

	public void setOmniRange(VersionRange omniRange) {
		this.omniRange = omniRange;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}
}
