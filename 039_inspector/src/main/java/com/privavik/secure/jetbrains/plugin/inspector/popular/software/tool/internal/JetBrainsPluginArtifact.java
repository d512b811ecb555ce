/*
 * An immutable record that ties a p2 artifact key and its installable-unit match filter to the
 * JetBrains plugin they describe. The plugin side holds its descriptor, its plugins path, the
 * target architecture, its node in the popular pack graph, and whether it is packaged as a jar.
 * All fields are final and set only by the constructor, so an instance keeps these associations as
 * created.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.intellij.ide.plugins.IdeaPluginDescriptor;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;

class JetBrainsPluginArtifact {
	private final IArtifactKey key;
	private final IMatchExpression<IInstallableUnit> filter;
	private final String pluginsPath;
	private final TargetPackageArchitectures arch;
	private final IdeaPluginDescriptor descriptor;

	private final boolean isJar;
	private final JetbrainsPopularPackNode pluginNode;

	public JetBrainsPluginArtifact(IArtifactKey key, IMatchExpression<IInstallableUnit> filter, String pluginsPath,
			IdeaPluginDescriptor descriptor, TargetPackageArchitectures arch, JetbrainsPopularPackNode pluginNode,
			boolean isJar) {
		this.key = key;
		this.filter = filter;
		this.pluginsPath = pluginsPath;
		this.descriptor = descriptor;
		this.arch = arch;
		this.pluginNode = pluginNode;
		this.isJar = isJar;
	}

	/**
	 * @return the arch
	 */
	public TargetPackageArchitectures getArchitecture() {
		return arch;
	}

	public IArtifactKey getKey() {
		return key;
	}

	public IMatchExpression<IInstallableUnit> getFilter() {
		return filter;
	}

	public String getPluginsPath() {
		return pluginsPath;
	}

	public IdeaPluginDescriptor getDescriptor() {
		return descriptor;
	}

	public boolean isJar() {
		return isJar;
	}

	public JetbrainsPopularPackNode getPluginNode() {
		return pluginNode;
	}
}
