// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.components;

/**
 * A component that a plug-in declares in its plugin.xml under application-components: the IDE
 * creates it at its start and calls initComponent, and disposeComponent when it exits.
 */
public interface ApplicationComponent {

	void initComponent();

	void disposeComponent();

	String getComponentName();
}
