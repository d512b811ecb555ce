package com.privavik.pulse2.model.properties;

/**
 * The properties of a member blueprint (by its id).
 */
public class RealmMemberBlueprintScope extends PropertyScope {

	private final int blueprintID;

	public RealmMemberBlueprintScope(int blueprintID) {
		this.blueprintID = blueprintID;
	}

	public PropertyScopeType getType() {
		return PropertyScopeType.MEMBER_BLUEPRINT;
	}

	public int getBlueprintID() {
		return blueprintID;
	}
}
