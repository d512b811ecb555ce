package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.RunOncePerPhaseOperand;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * A phase that does its work once, when the phase completes, and only when the plan installs
 * something into the profile (a plan that only removes units leaves it idle).
 */
public abstract class OnInstallOnlyPhase extends Phase {

	private boolean installing;

	protected OnInstallOnlyPhase(String phaseId, int weight) {
		super(phaseId, weight);
	}

	/**
	 * Notes whether the plan installs units; the phase itself acts on the plan's
	 * RunOncePerPhaseOperand only.
	 */
	@Override
	public boolean isApplicable(Operand operand) {
		if (operand instanceof InstallableUnitOperand && ((InstallableUnitOperand) operand).second() != null)
			installing = true;
		return operand instanceof RunOncePerPhaseOperand;
	}

	@Override
	protected List<ProvisioningAction> getActions(Operand operand) {
		return Collections.emptyList();
	}

	@Override
	protected IStatus completePhase(IProgressMonitor monitor, IProfile profile, Map<String, Object> parameters) {
		if (!installing)
			return Status.OK_STATUS;
		installing = false;
		return completeOnInstall(monitor, profile, parameters);
	}

	/**
	 * The phase's work after the plan installed units into profile.
	 *
	 * @param properties the phase's parameters
	 */
	@SuppressWarnings("rawtypes")
	protected abstract IStatus completeOnInstall(IProgressMonitor monitor, IProfile profile, Map properties);
}
