/*
 * Builds the blueprint that is applied to a repaired profile and decides what identity it carries.
 * It reads the repair and selected software contexts that PrepareProfileForRepairProcessor fills.
 * When the repair context asks to preserve the user and blueprint ID, the primary and represented
 * IDs, user ID, unmodifiable scopes, orphaned flag and target environment are copied from the
 * blueprint under repair; otherwise the base class behaviour applies. getBlueprintToApply starts
 * from the bundled blueprint meta, adds the collected software IDs as personal requirements, and
 * sets the repaired blueprint's branding title. Crash recovery is tagged as a repair and records
 * the repaired profile's ID.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.processor.offline.resolve.PrepareProfileAbstractInstallBundledComponentsProcessor;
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

import java.io.IOException;
import java.util.Set;

/**
 * Prepares subcomponents which resolve against actionable blueprint, prior requirement,
 * and catalog S/W components bundled with the installer.
 */
@ContextConsumer({IRepairProfileContext.class, IBundledBlueprintMetaContext.class} )
public class PrepareProfileInstallForRepairBundledComponentsProcessor 
        extends PrepareProfileAbstractInstallBundledComponentsProcessor {

    @Override
    protected void makePrimaryIDUnique(ClientBlueprintPendingDeltas pendingDeltas) {
        IRepairProfileContext blueprintCtx = getContextProvider().getContext(
                IRepairProfileContext.class);
        if (blueprintCtx.shouldPreserveUserAndBlueprintID()) {
            IClientBlueprintMeta blueprint = blueprintCtx.getBlueprint();
            String versionedID = blueprint.getPrimaryID();
            // The primary ID is not repeated among the represented IDs. If the primary ID is "A"
            // and the represented IDs are {A, B}, only B is added.
            pendingDeltas.setPrimaryID(versionedID);
                for (String representedUniqueID : blueprint
                        .getRepresentedIDs()) {
                    if (!versionedID.equals(representedUniqueID))
                        pendingDeltas.addRepresentedID(representedUniqueID);
                }
            
            pendingDeltas.setUserID(blueprint.getUserID());
            pendingDeltas.setUnmodifiableScopes(blueprint
                    .getUnmodifiableScopes());
            pendingDeltas.setOrphanedFromServer(blueprint.isOrphanedFromServer());
            pendingDeltas.setTargetEnvironment(blueprint.getTargetEnvironment());
        } else {
            // Reached when config.ini could not be read during preparation, so the blueprint under
            // repair's identity is not carried over.
            super.makePrimaryIDUnique(pendingDeltas);
        }
    }

    
    // The title comes from the blueprint under repair, not from the bundled blueprint.
    @Override
    protected String getTargetBlueprintTitle() {
        IRepairProfileContext blueprintCtx = getContextProvider().getContext(
                IRepairProfileContext.class);    
        IClientBlueprintMeta blueprint = blueprintCtx.getBlueprint();
        return blueprint.getBranding().getTitle();
    }

    @Override
    protected IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery() {
        return IInstallerCrashContext.InstallAction.REPAIR_PROFILE;
    }
    
    @Override
    protected void initializeCrashContext(IProfileP2Context p2Ctx,
            IInstallerCrashContext crashContext) throws IOException {
        // The base initialization runs first, and then the repaired profile's ID is added. This
        // requires the repair context to already hold the profile.
        super.initializeCrashContext(p2Ctx, crashContext);
        
        crashContext.setRepairProfileID(getContextProvider().getContext(
                IRepairProfileContext.class).getProfile().getProfileId());
    }
    
    @Override
    protected IModifiableClientBlueprintMeta getBlueprintToApply() 
            throws UnmodifiableScopeException, ConflictingRequirementsException, InvalidRequirementException {
        
        IClientBlueprintMeta kernelBlueprint = getContextProvider().getContext(
                IBundledBlueprintMetaContext.class).getBlueprintMeta();
        IModifiableClientBlueprintMeta blueprint;
        IRepairProfileContext blueprintCtx = getContextProvider().getContext(
                IRepairProfileContext.class);
        // A fresh pending-deltas copy is built unless preservation is on and the bundled blueprint
        // is already modifiable. Only in that case are makePrimaryIDUnique and the user ID
        // override skipped.
        if (!blueprintCtx.shouldPreserveUserAndBlueprintID() || !(kernelBlueprint instanceof IModifiableClientBlueprintMeta)) {
            ClientBlueprintPendingDeltas pendingDeltas;        
            // An existing snapshot is used directly, while any other blueprint meta is first
            // wrapped in a new snapshot.
            if (kernelBlueprint instanceof ClientBlueprintSnapshot)
                pendingDeltas = new ClientBlueprintPendingDeltas((ClientBlueprintSnapshot) kernelBlueprint);
            else
                pendingDeltas = new ClientBlueprintPendingDeltas(new ClientBlueprintSnapshot(kernelBlueprint));
            
            // With preservation on (reached here only because the bundled blueprint is not
            // modifiable), this copies the identity of the blueprint under repair.
            makePrimaryIDUnique(pendingDeltas);
           
            int bestUserId = getContextProvider().getContext(
                    IUserContext.class).getUserID();
            
            // The user ID from the user context wins only when it is positive. Because
            // makePrimaryIDUnique has already run, a user ID of 7 replaces even a preserved one,
            // while 0 or a negative value keeps whatever was set before.
            if (bestUserId > 0) {
                pendingDeltas.setUserID(bestUserId);
            }
            blueprint = pendingDeltas;
        }
        else {
            // The bundled blueprint object itself is used, so the requirements and title added
            // below change it directly.
            blueprint = (IModifiableClientBlueprintMeta)kernelBlueprint;
        }
        
        // add user selected optional software to personal requirements
        ISelectedOptionalSoftwareContext softwareContext = getContextProvider().getContext(
                ISelectedOptionalSoftwareContext.class);
        Set<String> softwareIDs = softwareContext.getSoftwareIDs();
        if (softwareIDs != null) {

            ClientCatalog clientCatalog = getClientCatalogFromContext();
            for (String softwareID : softwareIDs) {
                // The ID is looked up in the client catalog, and IDs with no catalog entry are
                // skipped without error.
                ClientCatalogSoftware catalogSW = getSoftware(softwareID, clientCatalog);
                if (catalogSW != null) {
                    ClientBlueprintRequiredSoftware requiredSoftware = new ClientBlueprintRequiredSoftware();
                    requiredSoftware.setCatalogSoftwareID(catalogSW.getID());
                    // Only a conflict is swallowed, which drops that one item and leaves the rest
                    // in place. Other exceptions leave the method.
                    try {
                        blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, requiredSoftware);
                    } catch (ConflictingRequirementsException e) {
                        // ignore
                    }
                }
            }
        }
                
        // The title is applied after all requirements have been added.
        applyTitleToPersonalBranding(blueprint, getTargetBlueprintTitle());
        
        return blueprint;
    }

}
