/*
 * A property scope bound to one user, which is fixed at construction. getType always reports USER,
 * so lookups can tell it apart from the other scopes.
 */
package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.User;

/**
 * The properties of a user.
 */
public class UserScope extends PropertyScope {

	private final User user;

	public UserScope(User user) {
		this.user = user;
	}

	public PropertyScopeType getType() {
		return PropertyScopeType.USER;
	}

	public User getUser() {
		return user;
	}
}
