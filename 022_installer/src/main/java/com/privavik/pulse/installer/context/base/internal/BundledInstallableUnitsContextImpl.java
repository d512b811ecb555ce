package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBundledInstallableUnitsContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Typed context that keeps the installable units the installer carries in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class BundledInstallableUnitsContextImpl extends TypedContext implements IBundledInstallableUnitsContext {

	private static final String IUS = "ius";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@SuppressWarnings("unchecked")
	public List<IInstallableUnit> getInstallableUnits() {
		return (List<IInstallableUnit>) data.getData(IUS);
	}

	public void setInstallableUnits(List<IInstallableUnit> value) {
		data.setData(IUS, value);
	}
}
