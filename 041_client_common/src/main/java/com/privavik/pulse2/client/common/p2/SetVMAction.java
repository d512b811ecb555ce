package com.privavik.pulse2.client.common.p2;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * Points a profile's launcher at a virtual machine: the parameters give the manipulator of the
 * profile's launcher configuration ("manipulator") and either the home folder of a Java runtime
 * ("jvmHome") or the virtual machine itself ("jvm"). The launcher configuration is written at
 * once.
 */
public class SetVMAction extends ProvisioningAction {

	public static final String PARM_JVM_HOME = "jvmHome";

	public static final String PARM_JVM = "jvm";

	public static final String PARM_MANIPULATOR = "manipulator";

	private File previous;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public IStatus execute(Map parameters) {
		Manipulator manipulator = (Manipulator) parameters.get(PARM_MANIPULATOR);
		File vm;
		if (parameters.get(PARM_JVM) != null)
			vm = new File(String.valueOf(parameters.get(PARM_JVM)));
		else
			vm = new File(String.valueOf(parameters.get(PARM_JVM_HOME)), "bin");
		return setVM(manipulator, vm, true);
	}

	@Override
	public IStatus undo(Map<String, Object> parameters) {
		return setVM((Manipulator) parameters.get(PARM_MANIPULATOR), previous, false);
	}

	private IStatus setVM(Manipulator manipulator, File vm, boolean remember) {
		LauncherData launcherData = manipulator.getLauncherData();
		if (remember)
			previous = launcherData.getJvm();
		launcherData.setJvm(vm);
		try {
			manipulator.save(false);
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common", "Unable to set the virtual machine " + vm
					+ " in the launcher configuration", e);
		}
		return Status.OK_STATUS;
	}
}
