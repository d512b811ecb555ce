// Stand-in for the IDE platform classes that the plug-in inspector (039_inspector) and the
// delivery server (032_ws) use, which no registry serves; written from their callers here.
package com.intellij.util.containers.hash;

/**
 * The platform's own hash set; java.util's does the work.
 */
public class HashSet<E> extends java.util.HashSet<E> {

	private static final long serialVersionUID = 1L;
}
