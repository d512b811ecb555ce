// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.application;

public class ApplicationManager {

	private static final Application application = new Application();

	public static Application getApplication() {
		return application;
	}
}
