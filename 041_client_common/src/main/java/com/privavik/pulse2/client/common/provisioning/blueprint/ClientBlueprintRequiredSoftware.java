package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A piece of the catalog's software the blueprint installs, named by its catalog id. While a blueprint is resolved, the catalog entry found for it is kept with it.
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	static final String ELEMENT = "software";

	private String catalogSoftwareID;

	private transient ClientCatalogSoftware softwareInResolve;

	@Override
	protected String getElementName() {
		return ELEMENT;
	}

	@Override
	protected String getKey() {
		return catalogSoftwareID;
	}

	@Override
	protected void writeAttributes(Map<String, String> attributes) {
		attributes.put("id", catalogSoftwareID);
	}

	@Override
	public void fromXML(Element element) {
		catalogSoftwareID = attribute(element, "id");
	}

	public String getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(String catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	/**
	 * Keeps the catalog entry this requirement resolved to.
	 */
	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.softwareInResolve = software;
	}

	/**
	 * The catalog entry kept by markSoftwareInResolve, null before.
	 */
	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return softwareInResolve;
	}
}
