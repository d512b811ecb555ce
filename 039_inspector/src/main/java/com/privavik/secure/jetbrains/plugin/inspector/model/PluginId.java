package com.privavik.secure.jetbrains.plugin.inspector.model;

/**
 * A plug-in's id as the inspector's model names it; the platform's PluginId, so that a model node
 * and a descriptor read from a plug-in answer the same id.
 */
public class PluginId extends com.intellij.openapi.extensions.PluginId {

	public PluginId(String idString) {
		super(idString);
	}
}
