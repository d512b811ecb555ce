package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the title of the blueprint being installed, and whether the user
 * chose it, in this context's data.
 */
public class BlueprintTitleContextImpl extends TypedContext implements IBlueprintTitleContext {

	private static final String TITLE = "blueprint_title";
	private static final String SET_BY_USER = "set_by_user";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public String getBlueprintTitle() {
		return (String) data.getData(TITLE);
	}

	public void setBlueprintTitle(String title, boolean set) {
		data.setData(TITLE, title);
		data.setData(SET_BY_USER, Boolean.valueOf(set));
	}

	public boolean wasSetByUser() {
		return Boolean.TRUE.equals(data.getData(SET_BY_USER));
	}
}
