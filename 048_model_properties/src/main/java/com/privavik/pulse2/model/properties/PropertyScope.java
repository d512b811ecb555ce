package com.privavik.pulse2.model.properties;

/**
 * Where properties are looked up: the server keeps properties per scope (a realm, a blueprint, a
 * user, a branded installer), and the system overrides win over all of them.
 */
public abstract class PropertyScope {

	public abstract PropertyScopeType getType();
}
