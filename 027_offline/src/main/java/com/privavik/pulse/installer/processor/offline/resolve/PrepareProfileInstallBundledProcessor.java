/*
 * Prepares a new bundled profile install through hooks of PrepareProfileAbstractBundledProcessor.
 * getBlueprintToApply turns the source blueprint meta into pending deltas carrying the user ID, a
 * unique primary ID and the blueprint title. prepareOperands creates a fresh profile for the
 * current user, registers it with the undo context and publishes it to the p2 context before
 * returning the plan's operands. saveOperands then hands those operands to the install, copy and
 * download operand contexts. On failure, describeError substitutes a configured text, and crash
 * recovery tags the action as a profile install.
 */
package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;

@ContextConsumer({ IUndoInstallContext.class,
	IBlueprintTitleContext.class,
	ISourceProfileBlueprintMetaContext.class,
	IProfileInstallDirectoriesContext.class,
	IConfigurationContext.class,
	IBlueprintTitleContext.class,
})
@ContextProvider({ IProfileInstallOperandsContext.class })
@ConfigurationConsumer({ PrepareProfileInstallBundledKeys.class })
public class PrepareProfileInstallBundledProcessor extends PrepareProfileAbstractBundledProcessor {
	// Unlike the upgrade processor, which reuses an existing profile, this creates a new one, so
	// the plan's operands are returned unchanged instead of being recomputed against installed
	// units.
	@Override
	protected Operand[] prepareOperands(IProvisioningPlan plan,
		P2Bridge p2Bridge, IProgressMonitor monitor) throws CoreException,
		UnmodifiableScopeException, ConflictingRequirementsException{
		IProfileP2Context p2Context = getContextProvider().getContext(IProfileP2Context.class);

		IUserContext userContext = getContextProvider().getContext(
			IUserContext.class);
		int userID = userContext.getUserID();
		
		// The user ID comes from IUserContext here, not from getUserID, and is passed as is even
		// when it is zero or negative.
		IProfile profile = createProfile(userID);
		
		IUndoInstallContext undoContext = getContextProvider().getContext(IUndoInstallContext.class);
		
		// Both undo entries are registered before the profile is set on the p2 context, so the new
		// profile is already known to the undo context by the time later steps can see it.
		undoContext.addUndoRunnable(new ResetProfileContext());
		undoContext.addProfileToDelete(profile);
		
		p2Context.setProfile(profile);
		
		// The plan is cast to the internal p2 ProvisioningPlan to reach its operands, so any other
		// IProvisioningPlan implementation fails here with a ClassCastException.
		return ((ProvisioningPlan) plan).getOperands();
	}
	
	@Override
	protected IModifiableClientBlueprintMeta getBlueprintToApply() throws UnmodifiableScopeException, 
		ConflictingRequirementsException, InvalidRequirementException{
		ISourceProfileBlueprintMetaContext blueprintContext = getContextProvider().getContext(ISourceProfileBlueprintMetaContext.class);
		IClientBlueprintMeta newMap = blueprintContext.getBlueprintMeta();
		
		// The source meta must be a ClientBlueprintSnapshot or the cast throws. The returned
		// deltas object is the modifiable meta handed back to the base class.
		ClientBlueprintPendingDeltas deltas = new ClientBlueprintPendingDeltas((ClientBlueprintSnapshot) newMap);
		
		IUserContext userContext = getContextProvider().getContext(
			IUserContext.class);
		int userID = userContext.getUserID();
		// A user ID of zero or below leaves the deltas' user ID untouched; for example, ID 0 skips
		// setUserID while ID 42 sets it.
		if( userID > 0 ){
			deltas.setUserID(userID);
		}
		
		// The user ID is applied before the primary ID is made unique and before the title is
		// applied. Keep this order when adding steps.
		makePrimaryIDUnique(deltas);
		
		IBlueprintTitleContext titleContext = getContextProvider().getContext(IBlueprintTitleContext.class);
		String title = titleContext.getBlueprintTitle();
		applyTitleToPersonalBranding(deltas, title);
		
		return deltas;
	}

	@Override
	protected void saveOperands(Operand[] operands) {
		IProfileInstallOperandsContext operandsContext = getContextProvider().getContext(IProfileInstallOperandsContext.class);
		operandsContext.setOperands(operands);
		IProfileCopyOperandsContext copyContext = getContextProvider().getContext(IProfileCopyOperandsContext.class);
		copyContext.setOperands(operands);
		IProfileDownloadOperandsContext downloadContext = getContextProvider().getContext(IProfileDownloadOperandsContext.class);
		downloadContext.setOperands(operands);
	}
	
	// The status in result is not inspected. Every failure gets the same configured description,
	// and true is always returned.
	protected boolean describeError(IStatus result,
			IUnexpectedErrorContext errorContext) {
		
		IConfigurationContext configContext = getContextProvider().getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configContext.get(PrepareProfileInstallBundledKeys.ERROR_DESCRIPTION));
		
		return true;
	}
	
	@Override
	protected IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery() {
		return IInstallerCrashContext.InstallAction.INSTALL_PROFILE;
	}
}
