/*
 * Removes the repaired profile's registration in one of two ways, chosen by the repair-profile
 * context. When the user and blueprint ID are not preserved, the blueprint is deleted through
 * ClientBlueprintServices. Its registry entry is then cleared of folder and profile ID and marked
 * UNKNOWN, and a failure to save that entry is only logged. When they are preserved, the profile's
 * metadata properties file is deleted and the profile is removed from the p2 profile registry.
 * Errors are described with the text from ArchiveProfileRegistryForRepairKeys.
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
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * If told to preserve the user's blueprint association, this merely removes
 * the profile registration.
 *
 * If the blueprint association is lost, this removes the given blueprint
 * snapshot from the client blueprint data store and resets its registry entry.
 */
@ContextConsumer({IRepairProfileContext.class, IUndoInstallContext.class, IConfigurationContext.class})
@ConfigurationConsumer(ArchiveProfileRegistryForRepairKeys.class)
public class ArchiveProfileRegistrationForRepairProcessor extends ProcessorWithFatalErrorHandling {

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IRepairProfileContext repairContext = getContextProvider().getContext(IRepairProfileContext.class);
        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
        if (!repairContext.shouldPreserveUserAndBlueprintID()) {
            ClientBlueprintServices.delete(repairContext.getBlueprint());
            ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(repairContext.getBlueprint());
            // Clearing the folder and profile ID and setting the state to UNKNOWN leaves the entry
            // with no link to this installation.
            entry.installationFolder = null;
            entry.profileID = null;
            entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.UNKNOWN;
            try {
                // A save failure is logged as a warning and the step still returns next, so the
                // repair goes on.
                entry.save();
            } catch (IOException e) {
                Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING, "Unable to update registry with client blueprint uninstalled state", //$NON-NLS-1$
                        e);
            }
        } else {
            // The metadata file is named after the profile ID plus .properties. File.delete
            // returns false rather than throwing, so a missing file does not stop the step.
            new File(ClientBlueprintServices.getInstalledProfileMetadataDirectory(), repairContext.getProfile().getProfileId() + ".properties").delete(); //$NON-NLS-1$
            // The profile is removed using the same profile ID after its metadata file is gone.
            registry.removeProfile(repairContext.getProfile().getProfileId());
        }
        return SequenceResult.createNext();
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        context.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(ArchiveProfileRegistryForRepairKeys.ERROR_DESCRIPTION));
        return true;
    }
}
