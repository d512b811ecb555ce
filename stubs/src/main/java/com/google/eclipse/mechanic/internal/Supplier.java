package com.google.eclipse.mechanic.internal;

/**
 * Stand-in for Workspace Mechanic's supplier of a value.
 */
public interface Supplier<T> {

	T get();
}
