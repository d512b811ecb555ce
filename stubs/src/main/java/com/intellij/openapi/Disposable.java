// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi;

/**
 * Something that frees what it holds when its parent goes (see Disposer).
 */
public interface Disposable {

	void dispose();
}
