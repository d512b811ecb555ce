package com.privavik.pulse2.model.properties;

/**
 * The properties that hold everywhere, over every other scope.
 */
public class SystemOverrideScope extends PropertyScope {

	public PropertyScopeType getType() {
		return PropertyScopeType.SYSTEM_OVERRIDE;
	}
}
