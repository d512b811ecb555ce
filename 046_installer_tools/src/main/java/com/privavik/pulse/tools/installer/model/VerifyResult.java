package com.privavik.pulse.tools.installer.model;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The outcome of checking what a build wrote against the definition.
 */
public class VerifyResult {

	private final MultiStatus result = new MultiStatus(BaseResult.PLUGIN_ID, IStatus.OK, "Verification", null);

	public IStatus getResult() {
		return result;
	}

	public boolean isOK() {
		return result.isOK();
	}

	public void add(IStatus status) {
		result.add(status);
	}
}
