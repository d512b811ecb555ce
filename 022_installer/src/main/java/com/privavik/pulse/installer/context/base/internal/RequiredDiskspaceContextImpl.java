package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IRequiredDiskspaceContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of {@link IRequiredDiskspaceContext}
 */
public class RequiredDiskspaceContextImpl extends TypedContext implements
		IRequiredDiskspaceContext {
	/** Key for accessing the available disk space */
	private static final String AVAILABLE_DISKSPACE = "available-diskspace";
	/** Key for accessing the needed disk space */
	private static final String NEEDED_DISKSPACE = "needed-diskspace";
	/** Key for accessing the target partition */
	private static final String TARGET_PARTITION = "target-partition";

	// inherit documentation
	public long getAvailableDiskspace() {
		// The value is unboxed from Long, so setAvailableDiskspace must run first; unboxing an
		// absent value throws NullPointerException.
		return (Long) data.getData(AVAILABLE_DISKSPACE);
	}

	// inherit documentation
	public void setAvailableDiskspace(long availableDiskspace) {
		// The value is autoboxed to Long on store, which the getter's cast relies on.
		data.setData(AVAILABLE_DISKSPACE, availableDiskspace);
	}

	// inherit documentation
	public long getNeededDiskspace() {
		// Same precondition as available space: setNeededDiskspace must run before this is read.
		return (Long) data.getData(NEEDED_DISKSPACE);
	}

	// inherit documentation
	public void setNeededDiskspace(long neededDiskspace) {
		data.setData(NEEDED_DISKSPACE, neededDiskspace);
	}

	// inherit documentation
	public File getTargetPartition() {
		return (File) data.getData(TARGET_PARTITION);
	}

	// inherit documentation
	public void setTargetPartition(File targetPartition) {
		data.setData(TARGET_PARTITION, targetPartition);
	}

	/**
	 * @see com.privavik.pulse.installer.context.TypedContext#init(com.privavik.pulse.installer.context.IScopedContextProvider,
	 *      com.privavik.pulse.installer.context.IInstallerContextData)
	 */
	@Override
	public void init(IScopedContextProvider contextProvider,
			IInstallerContextData data) throws TypedContextInitException {
		// This adds nothing to the inherited initialization.
		super.init(contextProvider, data);
	}

	// inherit documentation
	public IStatus validate() {
		return Status.OK_STATUS;
	}

}
