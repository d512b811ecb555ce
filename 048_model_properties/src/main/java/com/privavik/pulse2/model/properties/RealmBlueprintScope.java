package com.privavik.pulse2.model.properties;

/**
 * The properties of a realm blueprint (by its id).
 */
public class RealmBlueprintScope extends PropertyScope {

	private final int blueprintID;

	public RealmBlueprintScope(int blueprintID) {
		this.blueprintID = blueprintID;
	}

	public PropertyScopeType getType() {
		return PropertyScopeType.BLUEPRINT;
	}

	public int getBlueprintID() {
		return blueprintID;
	}
}
