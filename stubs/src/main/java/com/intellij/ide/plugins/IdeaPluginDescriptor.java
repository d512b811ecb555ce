// Stand-in for the IDE platform classes that the plug-in inspector (039_inspector) and the
// delivery server (032_ws) use, which no registry serves; written from their callers here.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;

/**
 * What a plug-in's META-INF/plugin.xml says of it, and where it lies.
 */
public interface IdeaPluginDescriptor {

	PluginId getPluginId();

	String getName();

	String getVersion();

	String getCategory();

	/**
	 * The plug-in's jar or folder; null for one known only from a repository.
	 */
	File getPath();

	/**
	 * The plug-ins it depends on (<depends>).
	 */
	PluginId[] getDependentPluginIds();
}
