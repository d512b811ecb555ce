package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Implementation of {@link IRepairProfileContext}.
 */
public class RepairProfileContextImpl extends TypedContext implements
		IRepairProfileContext {
	/** Key for accessing the profile */
	private final static String PROFILE = "profile";
	/** Key for accessing the blueprint */
	private final static String BLUEPRINT = "blueprint";
	/** Key for accessing the credentials */
	private final static String CREDENTIALS = "credentials";
	/** Key for accessing the preserve flag */
	private final static String PRESERVE = "preserve";

	// inherit documentation
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	// inherit documentation
	public void setProfile(IProfile profile) {
		data.setData(PROFILE, profile);
	}

	// inherit documentation
	public IProfile getProfile() {
		return (IProfile) data.getData(PROFILE);
	}

	// inherit documentation
	public void setBlueprint(ClientBlueprint blueprint) {
		data.setData(BLUEPRINT, blueprint);
	}

	// inherit documentation
	public ClientBlueprint getBlueprint() {
		return (ClientBlueprint) data.getData(BLUEPRINT);
	}

	// inherit documentation
	public String getCredentials() {
		// Credentials are held as the raw string passed to setCredentials.
		return (String) data.getData(CREDENTIALS);
	}

	// inherit documentation
	public void setCredentials(String credentialsData) {
		data.setData(CREDENTIALS, credentialsData);
	}

	// inherit documentation
	public void setPreserveUserAndBlueprintID(boolean preserve) {
		// The flag is stored boxed so that an unset flag can be told apart from false.
		data.setData(PRESERVE, new Boolean(preserve));
	}

	// inherit documentation
	public boolean shouldPreserveUserAndBlueprintID() {
		Boolean val = (Boolean) data.getData(PRESERVE);
		// Unlike the other flags in these contexts, an absent preserve flag defaults to true. The
		// user and blueprint ID are kept unless this is explicitly set to false.
		if (val == null)
			return true;
		return val.booleanValue();
	}
}
