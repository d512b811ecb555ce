package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the undo checkpoint taken when the install directory was chosen in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class DirectorySelectionUndoCheckpointContextImpl extends TypedContext implements IDirectorySelectionUndoCheckpointContext {

	private static final String CHECKPOINT = "checkpoint";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public IUndoInstallContext.UndoCheckpoint getCheckpoint() {
		return (IUndoInstallContext.UndoCheckpoint) data.getData(CHECKPOINT);
	}

	public void setCheckpoint(IUndoInstallContext.UndoCheckpoint value) {
		data.setData(CHECKPOINT, value);
	}
}
