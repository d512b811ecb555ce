package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Touchpoint data of a blueprint (instructions its installation applies), as its element's
 * attributes; the id attribute names what it claims.
 */
public class ClientBlueprintTouchpointData extends ClientBlueprintProperties {

	static final String ELEMENT = "touchpoint";

	@Override
	protected String getElementName() {
		return ELEMENT;
	}

	@Override
	protected String getKey() {
		return getProperty("id");
	}
}
