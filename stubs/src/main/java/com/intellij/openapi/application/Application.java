// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;

/**
 * The running IDE; the root that application-wide disposables are registered with.
 */
public class Application implements Disposable {

	@Override
	public void dispose() {
	}
}
