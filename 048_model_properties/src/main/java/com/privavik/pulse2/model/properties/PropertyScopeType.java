package com.privavik.pulse2.model.properties;

/**
 * The scope a client property is set in. SYSTEM_OVERRIDE values win over every other scope.
 */
public enum PropertyScopeType {
	SYSTEM_OVERRIDE, REALM, BLUEPRINT, MEMBER_BLUEPRINT, CUSTOMIZED_BLUEPRINT, USER, INSTALLER
}
