/*
 * Computes the platforms the installer may install for, lazily, and caches them in the context
 * data under one key. The first call takes the supported platforms from the alternate context or,
 * failing that, from the installer instance's profile, keeps those whose OS and architecture equal
 * the running platform's, and stores the result. A set passed to the setter replaces all of this.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IAlternateSupportedPlatformsContext;
import com.privavik.pulse.installer.context.base.IAvailableArchitecturesContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.model.AbstractSupportedPlatform;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MSupportedPlatforms;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * The platforms the installer can install for on this machine. Unless a processor sets them, they
 * are the supported platforms (a processor's alternate ones, else the installer profile's) of
 * this operating system and architecture.
 */
@ContextConsumer(IInstallerInstanceContext.class)
@ContextOptionalConsumer(IAlternateSupportedPlatformsContext.class)
public class AvailableArchitecturesContextImpl extends TypedContext implements IAvailableArchitecturesContext {

	private static final String PLATFORMS = "platforms";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@SuppressWarnings("unchecked")
	public SortedSet<AbstractSupportedPlatform> getAvailablePlatforms() {
		SortedSet<AbstractSupportedPlatform> platforms = (SortedSet<AbstractSupportedPlatform>) data.getData(PLATFORMS);
		// Only an absent entry triggers the computation; a stored set, even an empty one, is
		// returned as is.
		if (platforms == null) {
			MSupportedPlatforms supported = contextProvider.getContext(IAlternateSupportedPlatformsContext.class).getSupportedPlatforms();
			MInstallerInstance instance = contextProvider.getContext(IInstallerInstanceContext.class).getInstallerInstance();
			if (supported == null && instance.getProfile() != null) {
				supported = instance.getProfile().getSupportedPlatforms();
			}
			// Nothing is cached on this path, so a later call, for example once a profile is set,
			// computes again.
			if (supported == null) {
				return null;
			}
			platforms = new TreeSet<AbstractSupportedPlatform>();
			for (AbstractSupportedPlatform platform : supported.getAllPlatforms()) {
				// Both OS and architecture must equal the running ones, so a platform for linux on
				// x86 is dropped when running on linux x86_64.
				if (Platform.getOS().equals(platform.getOs()) && Platform.getOSArch().equals(platform.getArch())) {
					platforms.add(platform);
				}
			}
			data.setData(PLATFORMS, platforms);
		}
		return platforms;
	}

	public void setAvailablePlatforms(SortedSet<AbstractSupportedPlatform> value) {
		data.setData(PLATFORMS, value);
	}
}
