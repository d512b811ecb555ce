package com.privavik.pulse2.model.properties;

/**
 * The properties of a customized blueprint (by its id).
 */
public class RealmCustomizedBlueprintScope extends PropertyScope {

	private final int blueprintID;

	public RealmCustomizedBlueprintScope(int blueprintID) {
		this.blueprintID = blueprintID;
	}

	public PropertyScopeType getType() {
		return PropertyScopeType.CUSTOMIZED_BLUEPRINT;
	}

	public int getBlueprintID() {
		return blueprintID;
	}
}
