/*
 * Carries one archive to extract, the OS name that picks how it is unpacked, the pack component
 * whose parameters name the destination, and whether the archive's top-level folder is dropped.
 * JetbrainsPackBuilder.processArtifacts reads all four values, and only the component can be
 * swapped after construction.
 */
package com.privavik.secure.jetbrains.plugin.inspector.jetbrains.pack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;

import java.io.File;

public class JetbrainsPackBuildProcessor {

	private final File target;
	/**
	 * When true, the first path segment of every archive entry is stripped before the entry is
	 * written.
	 */
	private final boolean removeFirstEntry;
	private final String os;
	private SoftwarePackVersionComponent component;

	public JetbrainsPackBuildProcessor(final File target, final String os,
			final SoftwarePackVersionComponent component, final boolean removeFirstEntry) {
		this.target = target;
		this.os = os;
		this.component = component;
		this.removeFirstEntry = removeFirstEntry;
		
	}

	public File getTarget() {
		return target;
	}

	public boolean isRemoveFirstEntry() {
		return removeFirstEntry;
	}

	public String getOs() {
		return os;
	}

	public SoftwarePackVersionComponent getComponent() {
		return component;
	}
	
	public void setComponent(final SoftwarePackVersionComponent component) {
		this.component = component;
	}
	
}
