package com.privavik.pulse.tools.installer.model;

import org.eclipse.core.runtime.MultiStatus;

/**
 * The outcome of what a build does once for all targets: the authorization checks, reading the
 * definition, preparing the output. Its severity is the worst of the statuses added.
 */
public class BaseResult extends MultiStatus {

	public static final String PLUGIN_ID = "com.privavik.pulse.tools.installer";

	public BaseResult() {
		super(PLUGIN_ID, OK, "Installer build", null);
	}
}
