package com.privavik.pulse.installer.annotation;

import java.util.HashSet;
import java.util.Set;

/**
 * This is base class for any keys. 
 *
 */
public abstract class Key {
	
	public Key() {
		// Skips the frames of this key's own classes (their constructors and factory methods), so
		// the class recorded is the one that creates the key.
		Set<String> keyClasses = new HashSet<String>();
		for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass())
			keyClasses.add(c.getName());
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int frame = 1;
		while (keyClasses.contains(stack[frame].getClassName()))
			frame++;
		declaredBy = stack[frame].getClassName();
	}

	private final String declaredBy;

	/**
	 * @return the name of the class where the key is being declared.
	 */
	public String declaredBy() {
		return declaredBy;
	}
}
