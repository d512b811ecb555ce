package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.InterceptingEngine;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Runs after the profile is configured: the profile records the blueprint and version it now
 * holds (pulse.blueprintid, pulse.version), and a launcher whose virtual machine the installer
 * must keep (see InterceptingEngine) is pointed at it again.
 */
public class OneInstallPostConfigurePhase extends OnInstallOnlyPhase {

	private final IClientBlueprintMeta blueprint;

	/**
	 * @param bridge the bridge the plan was made with
	 */
	public OneInstallPostConfigurePhase(int weight, IClientBlueprintMeta blueprint, P2Bridge bridge) {
		super("oneInstallPostConfigure", weight);
		this.blueprint = blueprint;
		prePerformWork = 0;
		mainPerformWork = 0;
		postPerformWork = 10;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected IStatus completeOnInstall(IProgressMonitor monitor, IProfile profile, Map properties) {
		if (blueprint != null && profile instanceof Profile) {
			((Profile) profile).setProperty("pulse.blueprintid", blueprint.getPrimaryID());
			((Profile) profile).setProperty("pulse.version", blueprint.getOmniVersion().toString());
		}
		File vm = InterceptingEngine.takeVMForProfileID(profile.getProfileId());
		if (vm == null)
			return Status.OK_STATUS;
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(SetVMAction.PARM_JVM, vm.getAbsolutePath());
		parameters.put(SetVMAction.PARM_MANIPULATOR, P2Accessor.EclipseTouchpoint_getManipulator(P2Provider.getAgent(), profile));
		return new SetVMAction().execute(parameters);
	}
}
