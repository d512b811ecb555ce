/*
 * Undo action that restores the desktop shortcuts recorded before a sync, through
 * ShortcutServices. It is run by the undo context when an install is rolled back.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.client.common.shortcut.IUndoShortcutsDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.context.base.IUndoRunnable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UndoShortcutCreationRunnable implements IUndoRunnable
{
    private final IUndoShortcutsDefinition undoShortcutDefinition;
    /**
     * Read once at construction; a null ID makes run fail without trying a restore.
     */
    private final String                   blueprintId;

    public UndoShortcutCreationRunnable( IUndoShortcutsDefinition undoShortcutsDefinition )
    {
        undoShortcutDefinition = undoShortcutsDefinition;
        blueprintId = undoShortcutDefinition.getBlueprintId();
    }

    public void cleanup( IProgressMonitor monitor )
    {
    }

    public int getWorkEstimate()
    {
        // Fixed estimate of 3 work units for this undo action.
        return 3;
    }

    public IStatus run( IProgressMonitor monitor )
    {
        if (blueprintId == null)
        {
            return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", "Can not remove shortcuts");
        }

        try
        {
            ShortcutServices.getDefault().restoreShortcutDefinitions( undoShortcutDefinition, monitor );
        }
        catch ( CoreException ex )
        {
            // The restore's own failure status is returned as it is, not wrapped.
            return ex.getStatus();
        }
        return Status.OK_STATUS;
    }
}
