package com.privavik.pulse.tools.installer.model;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MRuntimeSettings;

import java.io.File;

/**
 * One target of one build: the definition as the authorization checks let it through, the
 * directory its relative resources are read from, the target and its operating system.
 */
public class BuildRequest {

	private final MInstallerDefinition definitionWithDefaults;
	private final File baseDirectory;
	private final MInstallerTarget target;
	private final String targetOS;

	public BuildRequest(MInstallerDefinition definition, File baseDirectory, MInstallerTarget target, String targetOS) {
		this.definitionWithDefaults = new MInstallerDefinition();
		definitionWithDefaults.mergeWith(definition);
		// an installer always carries runtime settings: the server adds its content control there
		if (definitionWithDefaults.getRuntimeSettings() == null) {
			definitionWithDefaults.setRuntimeSettings(new MRuntimeSettings());
		}
		this.baseDirectory = baseDirectory;
		this.target = target;
		this.targetOS = targetOS;
	}

	/**
	 * The definition with the values every installer needs filled in where it left them out.
	 */
	public MInstallerDefinition getDefinitionWithDefaults() {
		return definitionWithDefaults;
	}

	public File getBaseDirectory() {
		return baseDirectory;
	}

	public MInstallerTarget getTarget() {
		return target;
	}

	public String getTargetOS() {
		return targetOS;
	}
}
