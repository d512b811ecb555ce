package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;

/**
 * Prepares the install of a new profile from the bundled blueprint with the optional software
 * the user chose: the profile is created, registered for undo, and the plan's operands go to the
 * install, copy and download steps.
 */
@ContextConsumer({ IUndoInstallContext.class, IProfileInstallDirectoriesContext.class, IConfigurationContext.class,
		ISelectedOptionalSoftwareContext.class })
@ContextProvider({ IProfileInstallOperandsContext.class, IProfileDownloadOperandsContext.class })
@ConfigurationConsumer(PrepareProfileInstallBundledComponentsKeys.class)
public abstract class PrepareProfileAbstractInstallBundledComponentsProcessor extends PrepareProfileAbstractBundledProcessor {

	/**
	 * The title the installed blueprint is to carry.
	 */
	protected abstract String getTargetBlueprintTitle();

	/**
	 * The bundled catalog, which the choices of optional software are read from while the
	 * blueprint is prepared.
	 */
	@Override
	protected ClientCatalog getClientCatalogFromContext() {
		return getContextProvider().getContext(IBundledSoftwareContext.class).getCatalog();
	}

	/**
	 * The catalog's software of the given id, null when the catalog has none.
	 */
	protected ClientCatalogSoftware getSoftware(String softwareID, ClientCatalog catalog) {
		return catalog == null ? null : catalog.getSoftwareBySoftwareID(softwareID);
	}

	@Override
	protected Operand[] prepareOperands(IProvisioningPlan plan, P2Bridge p2Bridge, IProgressMonitor monitor)
			throws CoreException, UnmodifiableScopeException, ConflictingRequirementsException {
		IProfile profile = createProfile(getUserID());
		IUndoInstallContext undoContext = getContextProvider().getContext(IUndoInstallContext.class);
		undoContext.addUndoRunnable(new ResetProfileContext());
		undoContext.addProfileToDelete(profile);
		getContextProvider().getContext(IProfileP2Context.class).setProfile(profile);
		// planned against an empty profile, the plan only adds: it applies to the new one as is
		return ((ProvisioningPlan) plan).getOperands();
	}

	@Override
	protected void saveOperands(Operand[] operands) {
		getContextProvider().getContext(IProfileInstallOperandsContext.class).setOperands(operands);
		getContextProvider().getContext(IProfileCopyOperandsContext.class).setOperands(operands);
		getContextProvider().getContext(IProfileDownloadOperandsContext.class).setOperands(operands);
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class)
				.get(PrepareProfileInstallBundledComponentsKeys.ERROR_DESCRIPTION));
		return true;
	}
}
