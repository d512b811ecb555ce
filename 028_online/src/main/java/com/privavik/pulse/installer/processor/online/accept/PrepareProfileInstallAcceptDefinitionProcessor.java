/*
 * Fills the hooks of PrepareProfileAbstractProcessor for accepting an invitation. The blueprint to
 * apply is the invitation's blueprint wrapped in pending deltas, with the chosen title applied to
 * its branding, and the catalog is built from that same wrapped blueprint. While preparing
 * operands, it creates a new profile for the current user, registers undo work for it and logs the
 * plan. saveOperands hands one operand array to the install, copy and download contexts.
 * Repositories come from the blueprint's merged requirements.
 */
package com.privavik.pulse.installer.processor.online.accept;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInvitationBlueprintContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.offline.resolve.PrepareProfileAbstractProcessor;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

@ConfigurationConsumer(PrepareProfileInstallAcceptDefinitionKeys.class)
@ContextConsumer({ IInvitationBlueprintContext.class, IUserContext.class,
		IConfigurationContext.class, IProfileInstallDirectoriesContext.class,
		IUndoInstallContext.class, IBlueprintTitleContext.class })
@ContextProvider({ IProfileInstallOperandsContext.class,
        IProfileP2Context.class, ISourceArtifactsContext.class,
		IProfileCopyOperandsContext.class,
		IProfileDownloadOperandsContext.class })
public class PrepareProfileInstallAcceptDefinitionProcessor extends
		PrepareProfileAbstractProcessor {

	// Each call returns a new empty list, so the accept flow contributes no bundled units.
	@Override
	protected List<IInstallableUnit> getBundledIUs() {
		return new ArrayList<IInstallableUnit>();
	}

	@Override
	protected int getUserID() {
		IUserContext userContext = getContextProvider()
				.getContext(IUserContext.class);
		return userContext.getUserID();
	}

	// Each call goes through getBlueprintToApply, which builds fresh pending deltas and applies
	// the title again.
	@Override
	protected ClientCatalog getClientCatalogFromContext() throws CoreException,
			UnmodifiableScopeException, ConflictingRequirementsException,
			IOException, InvalidRequirementException {
		return ClientCatalogServices.getCatalogForBlueprint(getBlueprintToApply());
	}

	@Override
	protected IModifiableClientBlueprintMeta getBlueprintToApply()
			throws UnmodifiableScopeException,
			ConflictingRequirementsException, IOException,
			InvalidRequirementException {
		IInvitationBlueprintContext blueprintContext = getContextProvider()
				.getContext(IInvitationBlueprintContext.class);
		IClientBlueprintMeta metaBlueprint = blueprintContext.getBlueprint();
		// The cast requires the invitation blueprint to be a ClientBlueprintSnapshot; any other
		// IClientBlueprintMeta implementation throws a ClassCastException here.
		ClientBlueprintPendingDeltas pendingDeltas = new ClientBlueprintPendingDeltas(
				(ClientBlueprintSnapshot) metaBlueprint);

		String title = getTargetBlueprintTitle();
		// applyTitleToPersonalBranding receives the new deltas and the title read from
		// IBlueprintTitleContext, and those deltas are what the method returns.
		applyTitleToPersonalBranding(pendingDeltas, title);
		return pendingDeltas;
	}

	// Reads the title that an earlier step stored in IBlueprintTitleContext.
	protected String getTargetBlueprintTitle() {
		IBlueprintTitleContext blueprintTitleContext = getContextProvider()
				.getContext(IBlueprintTitleContext.class);
		return blueprintTitleContext.getBlueprintTitle();
	}

	// The same array reference is passed to all three operand contexts.
	protected void saveOperands(Operand[] operands) {
		IProfileInstallOperandsContext installOperandsContext = getContextProvider()
				.getContext(IProfileInstallOperandsContext.class);
		installOperandsContext.setOperands(operands);

		IProfileCopyOperandsContext copyOperandsContext = getContextProvider()
				.getContext(IProfileCopyOperandsContext.class);
		copyOperandsContext.setOperands(operands);
		IProfileDownloadOperandsContext downloadOperandsContext = getContextProvider()
				.getContext(IProfileDownloadOperandsContext.class);
		downloadOperandsContext.setOperands(operands);
	}

	// The profile is created, registered for undo and stored in IProfileP2Context before the plan
	// is read, so a failure while reading or logging the plan still leaves it queued for deletion.
	@Override
	protected Operand[] prepareOperands(IProvisioningPlan plan,
			P2Bridge bridge, IProgressMonitor monitor) throws CoreException,
			UnmodifiableScopeException, ConflictingRequirementsException {
		IProfileP2Context profileP2Context = getContextProvider()
				.getContext(IProfileP2Context.class);
		IUserContext userContext = getContextProvider()
				.getContext(IUserContext.class);
		IProfile profile = createProfile(userContext.getUserID());
		IUndoInstallContext undoContext = getContextProvider()
				.getContext(IUndoInstallContext.class);
		// ResetProfileContext is added as an undo runnable, and the new profile is also queued for
		// deletion.
		undoContext.addUndoRunnable(new ResetProfileContext());
		undoContext.addProfileToDelete(profile);
		profileP2Context.setProfile(profile);

		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		// Reads the operands through the internal p2 ProvisioningPlan class; a plan of any other
		// IProvisioningPlan type throws a ClassCastException.
		Operand[] operands = ((ProvisioningPlan) plan).getOperands();

		writer.println("Update plan to be applied:");
		// A null operand array still logs the header line and is returned as null.
		if (operands != null) {
			for (Operand operand : operands) {
				writer.println(operand);
			}
		}

		// The plan text is built in full first and then written to the install log as a single
		// INFO entry.
		InstallLog.install().log(Level.INFO, stringWriter.toString());
		return operands;
	}

	@Override
	protected void addRepositoriesToContext(ProvisioningContext provContext,
			IClientBlueprintMeta metaBlueprint, ClientCatalog catalog) {
		// Both the metadata and artifact repository lists are derived from the same merged
		// requirements, with false passed, together with the given catalog.
		SortedSet requirements = metaBlueprint
				.getMergedRequirements(false);
		provContext.setMetadataRepositories(P2Bridge.getMetadataRepositories(
				requirements, catalog));
		provContext.setArtifactRepositories(P2Bridge.getArtifactRepositories(
				requirements, catalog));
	}

	@Override
	protected boolean describeError(IStatus input,
			IUnexpectedErrorContext errorContext) {

		// The input status is ignored; the description always comes from the configured
		// ERROR_DESCRIPTION key.
		IConfigurationContext configurationContext = getContextProvider()
				.getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext
				.get(PrepareProfileInstallAcceptDefinitionKeys.ERROR_DESCRIPTION));
		return true;
	}

	// Crash recovery records this step as INSTALL_PROFILE.
	@Override
	protected IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery() {
		return IInstallerCrashContext.InstallAction.INSTALL_PROFILE;
	}
}
