/*
 * Builds the blueprint to install from the source profile's blueprint, then adds the user's
 * selected optional software and the chosen title as personal requirements. A modifiable source
 * blueprint is edited in place. Otherwise a pending-deltas copy is made, and it gets a unique
 * primary ID where makePrimaryIDUnique applies and the user ID when one is known. Each selected
 * software ID found in the catalog becomes a personal required-software entry, with conflicts
 * skipped, and the title from the blueprint-title context is then applied to the personal
 * branding. The crash-recovery action it reports is profile installation.
 */
package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import java.util.Set;

@ContextConsumer( { IBlueprintTitleContext.class,
        ISourceProfileBlueprintMetaContext.class } )
public class PrepareProfileInstallBundledComponentsProcessor extends PrepareProfileAbstractInstallBundledComponentsProcessor {
    @Override
    protected IModifiableClientBlueprintMeta getBlueprintToApply() throws UnmodifiableScopeException,
            ConflictingRequirementsException, InvalidRequirementException {
        IClientBlueprintMeta sourceBlueprint = getContextProvider().getContext(ISourceProfileBlueprintMetaContext.class).getBlueprintMeta();
        IModifiableClientBlueprintMeta targetBlueprint;
        // A modifiable source is edited in place, so its primary ID and user ID are left as they
        // are.
        if (sourceBlueprint instanceof IModifiableClientBlueprintMeta) {
            targetBlueprint = (IModifiableClientBlueprintMeta) sourceBlueprint;
        } else {
            // A source that cannot be modified is expected to be a snapshot, wrapped so that
            // changes collect as pending deltas on top of it.
            ClientBlueprintPendingDeltas deltasBlueprint = new ClientBlueprintPendingDeltas( (ClientBlueprintSnapshot) sourceBlueprint);
            makePrimaryIDUnique(deltasBlueprint);

            // apply the user ID to the blueprint if one is known
            int userID = getContextProvider().getContext(IUserContext.class).getUserID();
            // Only positive IDs are applied; 0 or -1 leave the user of the copy as the snapshot
            // had it.
            if (userID > 0)
                deltasBlueprint.setUserID(userID);

            targetBlueprint = deltasBlueprint;
        }
        
        // add the selected optional software as personal requirements
        Set<String> selectedOptionalSoftware = getContextProvider().getContext(
                ISelectedOptionalSoftwareContext.class).getSoftwareIDs();
        // A null selection adds nothing, and the catalog is loaded only when there is a selection.
        if (selectedOptionalSoftware != null) {
            ClientCatalog catalog = getClientCatalogFromContext();
            for (String softwareID : selectedOptionalSoftware) {
                ClientCatalogSoftware software = getSoftware(softwareID, catalog);
                // IDs the catalog cannot resolve are skipped rather than failing the step.
                if (software == null) {
                    // skip software missing from the catalog
                    continue;
                }
                ClientBlueprintRequiredSoftware newOptionalSoftwareReq = new ClientBlueprintRequiredSoftware();
                // The requirement takes the ID reported by the catalog entry, not the selected
                // string itself.
                newOptionalSoftwareReq.setCatalogSoftwareID(software.getID());
                // A conflicting addition is dropped and the loop moves on, so one conflict does
                // not stop the other selections.
                try {
                    targetBlueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, newOptionalSoftwareReq);
                } catch (ConflictingRequirementsException e) {
                    // conflicting requirements are ignored
                }
            }
        }
        // Runs after the software is added, for either kind of blueprint; if the title already
        // matches, nothing changes.
        applyTitleToPersonalBranding(targetBlueprint, getTargetBlueprintTitle());
        return targetBlueprint;
    }

    @Override
    protected String getTargetBlueprintTitle() {
        return getContextProvider().getContext(
                IBlueprintTitleContext.class).getBlueprintTitle();
    }
    
    @Override
    protected IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery() {
        // Reaches the crash context only when no action was set there before.
        return IInstallerCrashContext.InstallAction.INSTALL_PROFILE;
    }
}
