/*
 * A property scope bound to one realm, which is fixed at construction. getType always reports
 * REALM, so lookups can tell this scope apart from the others.
 */
package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.Realm;

/**
 * The properties of a realm.
 */
public class RealmScope extends PropertyScope {

	private final Realm realm;

	public RealmScope(Realm realm) {
		this.realm = realm;
	}

	public PropertyScopeType getType() {
		return PropertyScopeType.REALM;
	}

	public Realm getRealm() {
		return realm;
	}
}
