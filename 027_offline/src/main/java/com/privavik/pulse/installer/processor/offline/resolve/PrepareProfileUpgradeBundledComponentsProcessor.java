/*
 * Prepares an upgrade of an existing profile from bundled components. getBlueprintToApply moves
 * the actionable blueprint to the bundled meta and attaches catalog software to each software
 * requirement, taking it from the bundled catalog or, failing that, from the installed blueprint.
 * prepareOperands takes the blueprint's existing profile, records its cache and install
 * directories, publishes it to the p2 context and has P2Bridge compute operands against every unit
 * already installed. saveOperands shares the result with the upgrade, copy and download operand
 * contexts. Other overrides take the user ID, extra installable units and target environment from
 * that same profile.
 */
package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse2.client.common.p2.IUCollector;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

@ContextConsumer({ IActionableBlueprintContext.class, IBundledBlueprintMetaContext.class, IBundledSoftwareContext.class, IConfigurationContext.class })
@ContextProvider({ IProfileUpgradeOperandsContext.class, IProfileCopyOperandsContext.class, IProfileP2Context.class, IProfileInstallDirectoriesContext.class })
@ConfigurationConsumer({ PrepareProfileUpgradeBundledComponentsKeys.class })
public class PrepareProfileUpgradeBundledComponentsProcessor extends
		PrepareProfileAbstractBundledProcessor {

	// Resolution runs in two passes per required software entry. First, the software is found in
	// the bundled catalog or, failing that, in the installed blueprint's requirement with the same
	// catalog ID. Second, every related-software entry with that ID and no software yet gets the
	// same object. Example: required ID 7 is absent from the bundled catalog but present in the
	// installed meta, so that software is used, and an unresolved related entry with ID 7 receives
	// it too. An IOException is thrown if neither source has the software.
	@Override
	protected IModifiableClientBlueprintMeta getBlueprintToApply() throws UnmodifiableScopeException, IOException{
		IActionableBlueprintContext context = getContextProvider().getContext(IActionableBlueprintContext.class);
		ClientBlueprint actionableBlueprint = context.getActionableBlueprint();
		IBundledBlueprintMetaContext metaContext = getContextProvider().getContext(IBundledBlueprintMetaContext.class);
		IClientBlueprintMeta newMeta = metaContext.getBlueprintMeta();
		// The bundled meta must be a ClientBlueprintSnapshot or the cast throws. Requirements are
		// read only after this update, so they reflect the newer definition.
		actionableBlueprint.updateToNewerDefinition((ClientBlueprintSnapshot)newMeta);
		
		IBundledSoftwareContext bundledSoftwareContext = getContextProvider().getContext(IBundledSoftwareContext.class);
		IClientBlueprintMeta installedMeta = actionableBlueprint.getInstalledMeta();		
		SortedSet<ClientBlueprintRequirement> requirements = actionableBlueprint.getMergedRequirements(false);
		SortedSet<ClientBlueprintRequirement> installedRequirements = null;
		
		// With no installed meta, installedRequirements stays null and the fallback search below
		// is skipped, so any software missing from the bundled catalog causes the exception.
		if( installedMeta != null ){
			installedRequirements = installedMeta.getMergedRequirements(false);
		}
		
		for( ClientBlueprintRequirement requirement : requirements ){
			if( requirement instanceof ClientBlueprintRequiredSoftware ){
				ClientBlueprintRequiredSoftware requiredSoftware = (ClientBlueprintRequiredSoftware)requirement;
				
				ClientCatalogSoftware software = bundledSoftwareContext.getSoftware(requiredSoftware.getCatalogSoftwareID());
				
				if( software == null && installedRequirements != null ){
					//if software information is not stored in the bundled upgrade blueprint,
					//but the user previously had it installed, retrieve the software information
					//from the user's installed blueprint
					for( ClientBlueprintRequirement installedRequirement : installedRequirements ){
						if( installedRequirement instanceof ClientBlueprintRequiredSoftware ){
							ClientBlueprintRequiredSoftware swSoftwareRequirement = (ClientBlueprintRequiredSoftware)installedRequirement;
							if( swSoftwareRequirement.getCatalogSoftwareID() == requiredSoftware.getCatalogSoftwareID() ){
								software = swSoftwareRequirement.retrieveSoftwareFromResolve();
								break;
							}
						}
					}
				}
				
				// This is also reached when the matching installed requirement returns null from
				// retrieveSoftwareFromResolve.
				if( software == null ){
					throw new IOException("Unable to find software with ID [" + requiredSoftware.getCatalogSoftwareID() + "] from bundled catalog or installed blueprint metadata");
				}
				
				requiredSoftware.markSoftwareInResolve(software);
				
				for( ClientBlueprintRequirement related : requirements ){
					if( related instanceof ClientBlueprintRelatedSoftware ){
						ClientBlueprintRelatedSoftware relatedSW = (ClientBlueprintRelatedSoftware)related;
						// The null check means an entry already resolved, whether earlier in this
						// loop or before, is never overwritten.
						if( relatedSW.retrieveSoftwareFromResolve() == null ){
							if( relatedSW.getCatalogSoftwareID() == requiredSoftware.getCatalogSoftwareID() ){
								relatedSW.markSoftwareInResolve(software);
							}
						}
					}
				}
			}
		}

		return actionableBlueprint;
	}

	// Derives the local install folder from the profile's installFolder property. On macOS, when
	// the path ends in ".app/Contents/Profile", that 21-character suffix is cut and the directory
	// is flagged as an application bundle. For example, "/Applications/Tool.app/Contents/Profile"
	// becomes "/Applications/Tool". Any other path is used unchanged with the flag false. The
	// cache directory comes from the profile's p2 cache property.
	private void setupProfileInstallDirectoryContext(IProfile profile){
		String localInstallFolder;
		boolean isMacApplicationBundle = false;

		String profileInstallPath = profile.getProperty("org.eclipse.equinox.p2.installFolder");
		// The suffix check runs only when the OS is macosx; on other systems a path with this
		// ending is kept whole.
		if( "macosx".equals(Platform.getOS()) && profileInstallPath.endsWith(".app/Contents/Profile") ){
			isMacApplicationBundle = true;
			localInstallFolder = profileInstallPath.substring( 0, profileInstallPath.length() - ".app/Contents/Profile".length() );
		}
		else{
			localInstallFolder = profileInstallPath;
		}
		
		IProfileInstallDirectoriesContext profileInstallDirectoriesContext = getContextProvider().getContext(IProfileInstallDirectoriesContext.class);
		profileInstallDirectoriesContext.setCacheDirectory(new File(profile.getProperty("org.eclipse.equinox.p2.cache")));

		profileInstallDirectoriesContext.setProfileDirectory(new File(localInstallFolder), isMacApplicationBundle, false);
	}

	@Override
	protected void saveOperands(Operand[] operands) {
		// The same array reference goes to the upgrade, copy and download contexts, matching the
		// install processor except that the first target is the upgrade context.
		IProfileUpgradeOperandsContext operandsContext = getContextProvider().getContext(IProfileUpgradeOperandsContext.class);
		operandsContext.setOperands(operands);
		IProfileCopyOperandsContext copyContext = getContextProvider().getContext(IProfileCopyOperandsContext.class);
		copyContext.setOperands(operands);
		IProfileDownloadOperandsContext downloadContext = getContextProvider().getContext(IProfileDownloadOperandsContext.class);
		downloadContext.setOperands(operands);
	}

	@Override
	protected int getUserID() {
		IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
		return blueprintContext.getActionableBlueprint().getUserID();
	}
	
	@Override
	protected void augmentBundledIUs(List<IInstallableUnit> units){
		IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
		// Every installable unit in the blueprint's current profile is appended to the bundled
		// list the base class passes in.
		IQueryResult<IInstallableUnit> queryResult = blueprintContext.getActionableBlueprint().getProfile().query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());
		units.addAll(queryResult.toSet());
	}

	@Override
	protected Operand[] prepareOperands(IProvisioningPlan plan, P2Bridge p2Bridge, IProgressMonitor monitor) throws CoreException,
		UnmodifiableScopeException, ConflictingRequirementsException{

		// The whole ten units of work are given to the profile query below, so progress reaches
		// completion once the installed units are collected.
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		IActionableBlueprintContext actionableBlueprintContext = getContextProvider().getContext(
			IActionableBlueprintContext.class);
		ClientBlueprint actionableBlueprint = actionableBlueprintContext.getActionableBlueprint();
		IProfile profile = actionableBlueprint.getProfile();
		
		// The directory context is filled before the profile is published to the p2 context, and
		// both happen before operands are computed.
		setupProfileInstallDirectoryContext(profile);
		
		IProfileP2Context p2Context = getContextProvider().getContext(IProfileP2Context.class);
		p2Context.setProfile(profile);
	
		IUCollector collector = new IUCollector();
		collector.addAll(profile.query(QueryUtil.createIUAnyQuery(), progress.newChild(10)));
		
		List<Operand> operands = new ArrayList<Operand>();
		// The collector holds every unit already in the profile. Whatever processOperands adds to
		// the empty list becomes the returned array, which is empty if it adds nothing.
		p2Bridge.processOperands(profile, plan, operands, collector);
			
		return operands.toArray(new Operand[operands.size()]);
	}

	// The status in result is ignored; the upgrade-specific configured text is always set and true
	// returned.
	protected boolean describeError(IStatus result,
			IUnexpectedErrorContext errorContext) {
		
		IConfigurationContext configContext = getContextProvider().getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configContext.get(PrepareProfileUpgradeBundledComponentsKeys.ERROR_DESCRIPTION));
		
		return true;
	}
	
	@Override
	protected String getTargetEnvironment(){
		IActionableBlueprintContext blueprintContext = getContextProvider().getContext(IActionableBlueprintContext.class);
		IProfile profile = blueprintContext.getActionableBlueprint().getProfile();
		// With no profile on the actionable blueprint, the base class's environment is used;
		// otherwise the profile's own environments property is returned.
		if( profile == null )
			return super.getTargetEnvironment();
		
	    return profile.getProperty(IProfile.PROP_ENVIRONMENTS);
	}

	@Override
	protected IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery() {
		return IInstallerCrashContext.InstallAction.UPGRADE_PROFILE;
	}
}
