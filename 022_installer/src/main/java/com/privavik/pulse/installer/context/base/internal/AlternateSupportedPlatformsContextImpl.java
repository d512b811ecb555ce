package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IAlternateSupportedPlatformsContext;
import com.privavik.pulse.installer.model.MSupportedPlatforms;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the platforms the installed software supports, in place of the installer's own in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class AlternateSupportedPlatformsContextImpl extends TypedContext implements IAlternateSupportedPlatformsContext {

	private static final String SUPPORTED_PLATFORMS = "supported_platforms";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public MSupportedPlatforms getSupportedPlatforms() {
		return (MSupportedPlatforms) data.getData(SUPPORTED_PLATFORMS);
	}

	public void setSupportedPlatforms(MSupportedPlatforms value) {
		data.setData(SUPPORTED_PLATFORMS, value);
	}
}
