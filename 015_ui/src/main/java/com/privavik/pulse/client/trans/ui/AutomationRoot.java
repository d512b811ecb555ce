package com.privavik.pulse.client.trans.ui;

/**
 * Set as a control's data, it makes its root the prefix of the automation ids of the TransCanvas
 * widgets below it.
 */
public class AutomationRoot {

	private final String root;

	public AutomationRoot(String root) {
		this.root = root;
	}

	public String getRoot() {
		return root;
	}
}
