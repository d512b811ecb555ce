/*
 * Registers the repaired profile's install folder with the undo context so the whole tree can be
 * restored if the repair fails. The profile comes from the repair-profile context, and its folder
 * comes from the p2 install-folder property. When registration returns a non-OK status, the
 * processor logs a warning, enters the profile-locked branch, and then tries again. The branch
 * shares this processor's context provider. On an unexpected error, the user sees the text
 * configured under ArchiveProfileDirectoryForRepairKeys.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Backs up the entire profile installation tree for the repair.
 *
 * This is set up so that all profile files are undone on repair failure.
 *
 * This also has a branch that will be entered in the case there is something locked in the
 * profile installation tree.  The user is given the option to manually unlock the profile.
 */
@ContextConsumer({IRepairProfileContext.class, IUndoInstallContext.class, IConfigurationContext.class})
@ConfigurationConsumer(ArchiveProfileDirectoryForRepairKeys.class)
@Branches(required=ArchiveProfileDirectoryForRepairProcessor.ProfileLockedBranch.class)
public class ArchiveProfileDirectoryForRepairProcessor extends ProcessorWithFatalErrorHandling {

    // Entered while the install folder is locked. It returns the enclosing processor's context
    // provider, so steps inside the branch see the same contexts as this processor.
    @BranchID("profile-locked")
    class ProfileLockedBranch implements IBranch {

        @Override
        public IScopedContextProvider getContextProvider() {
            return ArchiveProfileDirectoryForRepairProcessor.this.getContextProvider();
        }
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IProfile profile = getContextProvider().getContext(IRepairProfileContext.class).getProfile();
        IUndoInstallContext undoCtx = getContextProvider().getContext(IUndoInstallContext.class);

        // Undo checkpoints on both sides bracket the directory registration, so nothing else is
        // recorded between them.
        undoCtx.checkpoint();
        while (true) {
            // A non-OK status is taken to mean the folder is still in use, and the loop exits only
            // once registration succeeds.
            if (undoCtx.addDirectoryToRestore(new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")), monitor).isOK()) {   //$NON-NLS-1$
                break;
            }

            InstallLog.io().log(Level.WARNING, "Profile directory is still in use; reporting profile lock to the user");
            // Once the branch returns, the loop retries the registration from the start.
            branch(new ProfileLockedBranch());
        }
        undoCtx.checkpoint();
        return SequenceResult.createNext();
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        // Returning true marks the error as described, using the configured text.
        context.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(ArchiveProfileDirectoryForRepairKeys.ERROR_DESCRIPTION));
        return true;
    }
}
