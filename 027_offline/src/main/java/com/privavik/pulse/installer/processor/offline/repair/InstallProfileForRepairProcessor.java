/*
 * Runs the shared p2 engine install for a repair, overriding the hooks where a repair differs from
 * a normal install. Operands come from the profile-install-operands context, and the finished
 * blueprint is published through the actionable-blueprint context. When the user and blueprint ID
 * are not preserved, the cached server snapshot is rewritten so the new primary ID replaces the
 * old one, and only then does the base class mark the blueprint applied. After the base class
 * updates config.ini, the file is reloaded, given the repair credentials if any, and written back
 * through a temporary file.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.processor.offline.perform.AbstractP2EngineInstallProcessor;
import com.privavik.pulse.installer.processor.offline.perform.InstallProfileKeys;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * 
 * Profile install processor for repairs; handles blueprint details differently from a normal install.
 * 
 */
@ContextConsumer({IProfileInstallOperandsContext.class, IRepairProfileContext.class, IShortcutsInformationContext.class, IConfigurationContext.class, IBundledBlueprintMetaContext.class})
@ContextProvider(IActionableBlueprintContext.class)
@ConfigurationConsumer(InstallProfileKeys.class)
public class InstallProfileForRepairProcessor extends AbstractP2EngineInstallProcessor {

    @Override
    protected Operand[] getOperands() {
        // Operands are used exactly as an earlier step placed them in the context. None are built
        // here.
        IProfileInstallOperandsContext ctx = getContextProvider().getContext(IProfileInstallOperandsContext.class);
        return ctx.getOperands();
    }

    @Override
    protected ClientBlueprint getClientBlueprint(IClientBlueprintMeta meta) {
        // The meta must be a ClientBlueprint, a ClientBlueprintSnapshot or
        // ClientBlueprintPendingDeltas, since the final branch casts anything else to
        // ClientBlueprintPendingDeltas.
        if (meta instanceof ClientBlueprint) {
            return (ClientBlueprint) meta;
        } else if (meta instanceof ClientBlueprintSnapshot) {
            return new ClientBlueprint((ClientBlueprintSnapshot)meta);
        } else {
            return new ClientBlueprint((ClientBlueprintPendingDeltas)meta);
        }
    }

    @Override
    protected void operationCompleted(ClientBlueprint blueprint) {
        // Publishes the blueprint so later steps consuming IActionableBlueprintContext can act on
        // it.
        getContextProvider().getContext(IActionableBlueprintContext.class).setActionableBlueprint(blueprint);
    }

    @Override
    protected void markBlueprintApplied(ClientBlueprint blueprint, IClientBlueprintMeta blueprintMeta, IProfile profile, String installedContents) throws IOException {
        if (getContextProvider().getContext(IRepairProfileContext.class).shouldPreserveUserAndBlueprintID()) {
            // When the IDs are preserved, markApplied is called directly with false and the base
            // class marking is skipped.
            blueprint.markApplied(blueprintMeta, profile, installedContents, false);
        } else {
            /*
             * Tweak the cached server snapshot to expect the new primary ID in place of the old one,
             * keeping the old one as a represented ID.
             */
            
            IBundledBlueprintMetaContext anciliaryContext = getContextProvider().getContext(IBundledBlueprintMetaContext.class);
            // The bundled meta is cast to a snapshot, so it must be one here. For example, with
            // cached primary ID A and new blueprint primary ID B, A is added as a represented ID
            // and B becomes primary before the snapshot is saved.
            ClientBlueprintPendingDeltas pendingDeltas = new ClientBlueprintPendingDeltas((ClientBlueprintSnapshot)anciliaryContext.getBlueprintMeta());
            pendingDeltas.addRepresentedID(pendingDeltas.getPrimaryID());
            pendingDeltas.setPrimaryID(blueprint.getPrimaryID());
            ClientBlueprintStorage.saveCachedServerSnapshot(pendingDeltas);
            
            // The base marking runs only after the cached snapshot has been saved with the swapped
            // IDs.
            super.markBlueprintApplied(blueprint, blueprintMeta, profile, installedContents);
        }
    }

    @Override
    protected void updateProfileConfigIni(P2Bridge bridge, ClientBlueprint blueprint, IProfile profile) throws CoreException {
        // The base update runs first, and this method then adjusts the file it produced.
        super.updateProfileConfigIni(bridge, blueprint, profile);
        File iniFile = new File(new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")), "configuration/config.ini"); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // Every loaded entry is written back, so other settings survive. Any comments in the
            // file are lost, because Properties.store writes only a header, a date line and the
            // pairs.
            Properties props = new SortedProperties();
            InputStream in = new BufferedInputStream(new FileInputStream(iniFile));
            try {
                props.load(in);
            } finally {
                in.close();
            }
            IRepairProfileContext repairContext = getContextProvider().getContext(IRepairProfileContext.class);
            // Credentials are set only when the repair context holds some. Otherwise the value
            // left by the base update stays.
            if (repairContext.getCredentials() != null) {
                props.setProperty("com.privavik.pulse.client.credentials", repairContext.getCredentials()); //$NON-NLS-1$
            }
            // Writing to a .tmp sibling and then moving it over config.ini means a failed write
            // leaves the existing file untouched.
            File tmpFile = new File(iniFile.getPath() + ".tmp"); //$NON-NLS-1$
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
                try {
                    props.store(out, "Generated by Pulse at " + new Date()); //$NON-NLS-1$
                } finally {
                    out.close();
                }
                Files.move(tmpFile.toPath(), iniFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A write or move failure removes the temporary file and throws a CoreException.
                // Because that is not an IOException, the outer catch below does not swallow it.
                tmpFile.delete();
                throw new CoreException(new Status(IStatus.ERROR, InstallProfileForRepairProcessor.class.getName(), "Could not write " + iniFile, e)); //$NON-NLS-1$
            }
        } catch (IOException e) {
            // Reaching here means reading failed, for instance because the file is missing. The
            // failure is logged as a warning and the step continues without rewriting.
            Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING, iniFile + " does not exist.", e); //$NON-NLS-1$
        }
    }

    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
        // A description from the base class takes precedence, and the install profile error text
        // is only a fallback, so this always returns true.
        if (super.describeError(status, context)) {
            return true;
        }
        
        context.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(InstallProfileKeys.ERROR_DESCRIPTION));
        return true;
    }
}
