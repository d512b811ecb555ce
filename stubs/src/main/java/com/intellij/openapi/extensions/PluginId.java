// Stand-in for the IDE platform classes that the plug-in inspector (039_inspector) and the
// delivery server (032_ws) use, which no registry serves; written from their callers here.
package com.intellij.openapi.extensions;

/**
 * A plug-in's id, as its descriptor's <id> names it.
 */
public class PluginId implements Comparable<PluginId> {

	private final String idString;

	public PluginId(String idString) {
		this.idString = idString;
	}

	public String getIdString() {
		return idString;
	}

	@Override
	public int compareTo(PluginId other) {
		return idString.compareTo(other.idString);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PluginId && idString.equals(((PluginId) other).idString);
	}

	@Override
	public int hashCode() {
		return idString.hashCode();
	}

	@Override
	public String toString() {
		return idString;
	}
}
