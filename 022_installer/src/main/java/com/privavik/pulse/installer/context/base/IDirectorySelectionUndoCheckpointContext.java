/*
 * Keeps one undo checkpoint, of the type nested in IUndoInstallContext, for the directory
 * selection step.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IDirectorySelectionUndoCheckpointContext extends ITypedContext {

	void setCheckpoint(IUndoInstallContext.UndoCheckpoint checkpoint);

	IUndoInstallContext.UndoCheckpoint getCheckpoint();

}
