package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A workspace configuration of a blueprint (settings its installation's workspace starts with), as
 * its element's attributes; the id attribute names what it claims.
 */
public class ClientBlueprintWorkspaceConfiguration extends ClientBlueprintProperties {

	static final String ELEMENT = "workspace";

	@Override
	protected String getElementName() {
		return ELEMENT;
	}

	@Override
	protected String getKey() {
		return getProperty("id");
	}
}
