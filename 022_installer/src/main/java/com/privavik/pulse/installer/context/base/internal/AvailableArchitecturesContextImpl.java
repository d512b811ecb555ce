package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IAvailableArchitecturesContext;
import com.privavik.pulse.installer.model.AbstractSupportedPlatform;

import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the platforms the installer can install for in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class AvailableArchitecturesContextImpl extends TypedContext implements IAvailableArchitecturesContext {

	private static final String PLATFORMS = "platforms";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@SuppressWarnings("unchecked")
	public SortedSet<AbstractSupportedPlatform> getAvailablePlatforms() {
		return (SortedSet<AbstractSupportedPlatform>) data.getData(PLATFORMS);
	}

	public void setAvailablePlatforms(SortedSet<AbstractSupportedPlatform> value) {
		data.setData(PLATFORMS, value);
	}
}
