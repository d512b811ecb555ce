package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;

/**
 * Implementation of {@link IProfileP2Context}.
 */
public class ProfileP2ContextImpl extends TypedContext implements
		IProfileP2Context {
	/** Key for accessing the profile */
	private final static String PROFILE = "profile";
	/** Key for accessing the provisioning context */
	private final static String CONTEXT = "context";
	/** Key for accessing the blueprint for the profile */
	private static final String BLUEPRINT = "blueprint";
	/** Key for accessing the alternate executable */
	private static final String ALTERNATE_EXE = "alternate_exe";

	// inherit documentation
	public IProfile getProfile() {
		// Each getter casts the value stored under its key, so storing another type under the same
		// key fails here with ClassCastException.
		return (IProfile) data.getData(PROFILE);
	}

	// inherit documentation
	public ProvisioningContext getProvisioningContext() {
		return (ProvisioningContext) data.getData(CONTEXT);
	}

	// inherit documentation
	public void setProfile(IProfile profile) {
		data.setData(PROFILE, profile);
	}

	// inherit documentation
	public void setProvisioningContext(ProvisioningContext context) {
		data.setData(CONTEXT, context);
	}

	// inherit documentation
	public IStatus validate() {
		// No entry is required, so validation succeeds even before the profile or provisioning
		// context is set.
		return Status.OK_STATUS;
	}

	/**
	 * @see com.privavik.pulse.installer.context.base.IProfileP2Context#getBlueprintForProfile()
	 */
	public IModifiableClientBlueprintMeta getBlueprintForProfile() {
		// This returns whatever setBlueprintForProfile stored; nothing here derives it from the
		// profile.
		return (IModifiableClientBlueprintMeta) data.getData(BLUEPRINT);
	}

	/**
	 * @see com.privavik.pulse.installer.context.base.IProfileP2Context#setBlueprintForProfile(com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta)
	 */
	public void setBlueprintForProfile(IModifiableClientBlueprintMeta meta) {
		data.setData(BLUEPRINT, meta);
	}

	/**
	 * @see com.privavik.pulse.installer.context.base.IProfileP2Context#getAlternateExecutable()
	 */
	public String getAlternateExecutable() {
		// The alternate executable is kept as a plain name string and returned as given, with no
		// check or lookup.
		return (String) data.getData(ALTERNATE_EXE);
	}

	/**
	 * @see com.privavik.pulse.installer.context.base.IProfileP2Context#setAlternateExecutable(java.lang.String)
	 */
	public void setAlternateExecutable(String executableName) {
		data.setData(ALTERNATE_EXE, executableName);
	}
}
