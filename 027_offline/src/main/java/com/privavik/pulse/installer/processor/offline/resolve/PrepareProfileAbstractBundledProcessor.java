package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Prepares a profile from what the installer carries: the installable units of the source
 * profile (the bundled ones), the bundled software catalog and the installing user.
 */
@ContextConsumer({ ISourceProfileInstallableUnitsContext.class, IUserContext.class, IBundledSoftwareContext.class })
@ContextProvider({ IProfileDownloadOperandsContext.class })
public abstract class PrepareProfileAbstractBundledProcessor extends PrepareProfileAbstractProcessor {

	@Override
	protected List<IInstallableUnit> getBundledIUs() {
		List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
		List<IInstallableUnit> source = getContextProvider().getContext(ISourceProfileInstallableUnitsContext.class)
				.getInstallableUnits();
		if (source != null)
			units.addAll(source);
		augmentBundledIUs(units);
		return units;
	}

	/**
	 * Adds units the planner may draw on besides the bundled ones; none by default.
	 */
	protected void augmentBundledIUs(List<IInstallableUnit> units) {
	}

	@Override
	protected int getUserID() {
		return getContextProvider().getContext(IUserContext.class).getUserID();
	}

	@Override
	protected ClientCatalog getClientCatalogFromContext() throws Exception {
		return getContextProvider().getContext(IBundledSoftwareContext.class).getCatalog();
	}

	/**
	 * An installer that provisions an installation of its own (its p2 agent names the profile it
	 * installs) creates that profile; otherwise the profile is named after user and blueprint.
	 */
	@Override
	protected String getUniqueProfileName(int userID, IClientBlueprintMeta blueprintForProfile,
			IProfileRegistry profileRegistry) {
		Object installerProfile = P2Provider.getAgent().getService(IProvisioningAgent.INSTALLER_PROFILEID);
		if (installerProfile instanceof String && !IProfileRegistry.SELF.equals(installerProfile)
				&& profileRegistry.getProfile((String) installerProfile) == null)
			return (String) installerProfile;
		return super.getUniqueProfileName(userID, blueprintForProfile, profileRegistry);
	}
}
