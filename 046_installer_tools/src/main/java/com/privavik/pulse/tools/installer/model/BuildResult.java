package com.privavik.pulse.tools.installer.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The outcome of building one target for one operating system, and the files it wrote.
 */
public class BuildResult {

	private final String targetName;
	private final String targetOS;
	private final MultiStatus result;
	private final List<File> outputs = new ArrayList<File>();

	public BuildResult(String targetName, String targetOS) {
		this.targetName = targetName;
		this.targetOS = targetOS;
		this.result = new MultiStatus(BaseResult.PLUGIN_ID, IStatus.OK,
				"Build of " + targetName + " for " + targetOS, null);
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetOS() {
		return targetOS;
	}

	/**
	 * OK, or the worst of the statuses added.
	 */
	public IStatus getResult() {
		return result;
	}

	public void add(IStatus status) {
		result.add(status);
	}

	public List<File> getOutputs() {
		return outputs;
	}
}
