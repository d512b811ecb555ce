package com.privavik.pulse.client.deliverypackage.runtime.git.model;

/**
 * What a repository asks of the user: nothing, a user name, or a user name and a password.
 */
public enum GitRepositoryCredentialsMode {
	NONE, USER, BOTH
}
