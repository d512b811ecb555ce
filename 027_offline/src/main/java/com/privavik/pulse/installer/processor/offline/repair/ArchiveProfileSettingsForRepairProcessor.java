/*
 * Clears the repaired profile's launcher and configuration files, keeping undo copies of them. The
 * profile is taken from the blueprint held by the repair-profile context, and its install folder
 * comes from the p2 install-folder property. Each file that exists is first registered with the
 * undo context and only then deleted, so a failed repair can put it back. The step also writes a
 * dated .refresh-dropins marker and removes the target configuration dropins list.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.P2LauncherServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Archives key configuration files from the profile directory, then deletes
 * them if possible.
 */
@ContextConsumer({ IRepairProfileContext.class, IUndoInstallContext.class, IConfigurationContext.class })
@ConfigurationConsumer(ArchiveProfileSettingsForRepairKeys.class)
public class ArchiveProfileSettingsForRepairProcessor extends ProcessorWithFatalErrorHandling {

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        // The profile here comes from the blueprint, not from IRepairProfileContext.getProfile as
        // in the directory archiving step.
        backupAndDeleteKeyProfileFiles(getContextProvider().getContext(IRepairProfileContext.class).getBlueprint().getProfile());
        return SequenceResult.createNext();
    }

    private void backupAndDeleteKeyProfileFiles(IProfile profile) throws IOException {
        IUndoInstallContext undoCtx = getContextProvider().getContext(IUndoInstallContext.class);
        
        File dir = new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")); //$NON-NLS-1$
        // With no install folder there is nothing to archive, so the step ends quietly.
        if (!dir.exists()) {
            return;
        }
        // The launcher configuration file's location comes from P2LauncherServices for this
        // profile. It is handled before the configuration subfolder is checked.
        File plRunBackup = P2LauncherServices.getDefault().getLauncherConfigurationFile(profile);
        if (plRunBackup.exists()) {
            // Registering for restore must come before the delete, or the undo context would have
            // no file to copy.
            undoCtx.addFileToRestore(plRunBackup);
            plRunBackup.delete();
        }
        dir = new File(dir, "configuration"); //$NON-NLS-1$
        // Without a configuration folder none of the remaining files can exist, so only the
        // launcher file has been handled.
        if (!dir.exists()) {
            return;
        }
        File file = new File(dir, "config.ini"); //$NON-NLS-1$
        if (file.exists()) {
            undoCtx.addFileToRestore(file);
            file.delete();
        }

        // The paths below are nested under configuration, each built with the platform separator.
        file = new File(dir, "org.eclipse.update" + File.separator + "platform.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        if (file.exists()) {
            undoCtx.addFileToRestore(file);
            file.delete();
        }
        file = new File(dir, "org.eclipse.equinox.simpleconfigurator" + File.separator + "bundles.info"); //$NON-NLS-1$ //$NON-NLS-2$
        if (file.exists()) {
            undoCtx.addFileToRestore(file);
            file.delete();
        }
        // marker file stamped with the current date
        file = new File(dir, ".refresh-dropins"); //$NON-NLS-1$
        // Writing the marker is best effort. Any IOException is swallowed, and the stream is
        // closed in finally even when the write fails.
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(new Date().toString().getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // best effort
        }

        // The dropins list is deleted without being registered with the undo context, so a
        // rollback does not bring it back.
        file = new File(dir, "com.privavik.pulse2.client.targetcfg.ui" + File.separator + "dropins.txt"); //$NON-NLS-1$ //$NON-NLS-2$

        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        context.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(ArchiveProfileSettingsForRepairKeys.ERROR_DESCRIPTION));
        return true;
    }

}
