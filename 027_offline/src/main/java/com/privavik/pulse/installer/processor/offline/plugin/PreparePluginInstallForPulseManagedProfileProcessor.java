/*
 * Prepares a p2 upgrade of an existing managed profile so that the plugin content bundled with the
 * installer is added to it. getBlueprintToApply edits the actionable blueprint in place: it
 * carries over software already resolved in the installed blueprint, adds personal update sites
 * and capability requirements for each bundled software entry, and throws UpToDateException when
 * nothing would change. The other overridden hooks supply the user ID, catalog, candidate IUs and
 * target environment, and store the operands built from a plan in the upgrade, copy and download
 * contexts together with the profile and its directories. Plan errors and other failures become
 * missing-software or not-compatible branches, each carrying a configured, formatted description
 * in IUnexpectedErrorContext.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IBundledPluginDeliveryIUsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IMissingSoftwareContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.offline.resolve.PrepareProfileAbstractBundledProcessor;
import com.privavik.pulse2.client.common.p2.IUCollector;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

@ContextConsumer({ IStandaloneEclipseP2Context.class,
		IStandaloneEclipseDirectoryContext.class,
		IActionableBlueprintContext.class,
		IBundledPluginDeliveryIUsContext.class, IConfigurationContext.class,
		ISourceProfileInstallableUnitsContext.class })
@ContextProvider({ IProfileUpgradeOperandsContext.class,
		IProfileDownloadOperandsContext.class, IProfileCopyOperandsContext.class,
		IProfileP2Context.class, IShortcutsInformationContext.class,
		IProfileInstallDirectoriesContext.class, IMissingSoftwareContext.class })
@ConfigurationConsumer(PluginInstallCompatibilityKeys.class)
@Branches(required = { PreparePluginInstallForPulseManagedProfileProcessor.SoftwareNotCompatibleBranch.class,
		PreparePluginInstallForPulseManagedProfileProcessor.SoftwareMissingBranch.class,
		PreparePluginInstallForPulseManagedProfileProcessor.UpToDateBranch.class })
public class PreparePluginInstallForPulseManagedProfileProcessor extends
		PrepareProfileAbstractBundledProcessor {

	// Thrown by getBlueprintToApply when no capability requirement was added and either every
	// inferred primary IU is already in the profile or the blueprint has no profile;
	// runWithErrorHandling turns it into UpToDateBranch.
	class UpToDateException extends Exception {

		private static final long serialVersionUID = -8775346157700378601L;

	}

	// Taken when the plan fails without detected missing software, or when any exception other
	// than UpToDateException escapes the run.
	@BranchID("software-not-compatible")
	class SoftwareNotCompatibleBranch implements IBranch {

		/**
		 * Hands back the outer processor's provider, so contexts filled before branching are
		 * reached through the branch too.
		 */
		public IScopedContextProvider getContextProvider() {
			return PreparePluginInstallForPulseManagedProfileProcessor.this
					.getContextProvider();
		}

	}

	// Taken by validatePlanStatus when missing software is detected; IMissingSoftwareContext is
	// filled before the switch.
	@BranchID("missing-software")
	class SoftwareMissingBranch implements IBranch {

		public IScopedContextProvider getContextProvider() {
			return PreparePluginInstallForPulseManagedProfileProcessor.this
					.getContextProvider();
		}

	}

	// Taken when the run ends with UpToDateException.
	@BranchID("software-up-to-date")
	class UpToDateBranch implements IBranch {

		public IScopedContextProvider getContextProvider() {
			return PreparePluginInstallForPulseManagedProfileProcessor.this
					.getContextProvider();
		}

	}

	// Returns the actionable blueprint itself after adding to it, not a separate copy built here;
	// an I/O failure on a bad single update-site URL aborts the whole call.
	@Override
	protected IModifiableClientBlueprintMeta getBlueprintToApply()
			throws Exception {
		IActionableBlueprintContext context = getContextProvider().getContext(
				IActionableBlueprintContext.class);
		ClientBlueprint blueprint = context.getActionableBlueprint();

		// mark any matching requirement as already satisfied where the matching
		// software is already present & satisfies
		IClientBlueprintMeta currentBlueprint = blueprint.getInstalledMeta();
		// New update sites and capabilities are checked for conflicts against this set, fetched
		// before any of them are added.
		SortedSet<ClientBlueprintRequirement> requirements = blueprint
				.getMergedRequirements(false);
		if (currentBlueprint != null) {
			// For each required software, the first installed requirement with the same catalog
			// software ID supplies its resolved software, so the new requirement counts as already
			// satisfied.
			for (ClientBlueprintRequirement newRequirement : requirements) {
				if (!(newRequirement instanceof ClientBlueprintRequiredSoftware)) {
					continue;
				}
				ClientBlueprintRequiredSoftware newSoftware = (ClientBlueprintRequiredSoftware) newRequirement;
				ClientCatalogSoftware criticalSoftware = null;
				for (ClientBlueprintRequirement currentRequirement : currentBlueprint
						.getMergedRequirements(false)) {
					if (!(currentRequirement instanceof ClientBlueprintRequiredSoftware)) {
						continue;
					}
					ClientBlueprintRequiredSoftware currentSoftware = (ClientBlueprintRequiredSoftware) currentRequirement;
					if (currentSoftware.getCatalogSoftwareID() == newSoftware
							.getCatalogSoftwareID()) {
						criticalSoftware = currentSoftware
								.retrieveSoftwareFromResolve();
						break;
					}
				}
				// No match, or a match with nothing resolved, leaves the new requirement to be
				// resolved normally.
				if (criticalSoftware != null) {
					newSoftware.markSoftwareInResolve(criticalSoftware);
				}
			}
		}

		// add requirements for local plugin content
		boolean requirementAdded = false;
		MEclipseTarget targetMeta = getContextProvider().getContext(
				IStandaloneEclipseP2Context.class).getEclipseTarget();
		// requirementAdded turns true only when a capability requirement is accepted; adding
		// update sites alone does not count, so such a run still goes on to the IU check below.
		for (MSoftware software : targetMeta.getPluginFromInstaller()
				.getSoftware()) {
			// A fallback URI is set only when the software lists exactly one update site; with
			// zero or two sites it stays null and its capabilities carry no update-site URI.
			URI fallbackURI = null;
			if (software.getUpdateSites() != null) {
				if (software.getUpdateSites().size() == 1) {
					String fallbackURIText = software.getUpdateSites().iterator().next().getUrl();
					try {
						fallbackURI = URIUtil.fromString(fallbackURIText);
					} catch (URISyntaxException e) {
						// The URISyntaxException is kept as the cause; the IOException ends the
						// method.
						IOException ex = new IOException("Unable to interpret " + fallbackURIText);
						ex.initCause(e);
						throw ex;
					}
				}
				for (MUpdateSite updateSite : software.getUpdateSites()) {
					// Each site uses its URL as both alias and location and serves both metadata
					// and artifacts.
					ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
					site.setAlias(updateSite.getUrl());
					site.setArtifacts(true);
					site.setMetadata(true);
					site.setUpdateSite(updateSite.getUrl());
					// Sites that conflict with an existing requirement are skipped; a conflict
					// reported by addRequirement is also ignored, while an invalid requirement is
					// only logged.
					if (confictsWithExisting(site, requirements)) {
						continue;
					}
					try {
						blueprint.addRequirement(
								ClientBlueprintRequirementScope.PERSONAL, site);
					} catch (ConflictingRequirementsException e) {
						// ignore
					} catch (InvalidRequirementException e) {
						InstallLog.install()
								.log(Level.WARNING,
										"Unable to add requirement", e);
					}
				}
			}
			if (software.getRequirements() != null) {
				for (MRequirement requirement : software.getRequirements()) {
					ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
					capability.setName(requirement.getName());
					capability.setNamespace(requirement.getNamespace());
					if (requirement.getRange() != null) {
						capability.setOmniRange(new VersionRange(requirement
								.getRange()));
					} else {
						capability.setOmniRange(VersionRange.emptyRange);
					}
					capability.setUpdateSiteURI(fallbackURI);
					// Same skip rules as for sites: conflicts are dropped quietly, invalid
					// requirements are logged and left out.
					if (confictsWithExisting(capability, requirements)) {
						continue;
					}
					try {
						blueprint.addRequirement(
								ClientBlueprintRequirementScope.PERSONAL,
								capability);
						requirementAdded = true;
					} catch (ConflictingRequirementsException e) {
						// ignore
					} catch (InvalidRequirementException e) {
						InstallLog.install()
								.log(Level.WARNING,
										"Unable to add requirement", e);
					}
				}
			}
		}

		// With no capability added, an upgrade is needed only if some inferred primary IU is
		// absent from the profile; no profile or no inferred IUs leaves requireUpgrade false and
		// ends in UpToDateException.
		if (!requirementAdded) {
			boolean requireUpgrade = false;

			IBundledPluginDeliveryIUsContext iuContext = getContextProvider()
					.getContext(IBundledPluginDeliveryIUsContext.class);
			List<IInstallableUnit> installableUnitsMatching = iuContext
					.inferPrimaryIUsFor(targetMeta);
			IProfile profile = blueprint.getProfile();
			if (profile != null) {
				NullProgressMonitor nullProgressMonitor = new NullProgressMonitor();
				// The labeled break stops at the first missing IU, since one is enough to require
				// the upgrade.
				loop: for (IInstallableUnit iu : installableUnitsMatching) {
					IQueryResult<IInstallableUnit> existingIus = profile.query(
							QueryUtil.createIUQuery(iu), nullProgressMonitor);
					if (existingIus.isEmpty()) {
						requireUpgrade = true;
						break loop;
					}					
				}
			}
			
			// if no IUs need to be upgraded
			if (!requireUpgrade) {
				// abort the upgrade process as it won't alter 
				// the target profile
				throw new UpToDateException();
			}
		}
		return blueprint;
	}

	// Returns true as soon as any existing requirement reports a conflict with the candidate; an
	// empty set gives false.
	private boolean confictsWithExisting(ClientBlueprintRequirement candidate,
			SortedSet<ClientBlueprintRequirement> requirements) {
		for (ClientBlueprintRequirement existing : requirements) {
			if (existing.conflictsWith(candidate)) {
				return true;
			}
		}
		return false;
	}

	// Fills IProfileInstallDirectoriesContext from profile properties: the cache directory from
	// PROP_CACHE and the profile directory from the install folder. On macOS a folder ending in
	// ".app/Contents/Profile" loses that whole suffix and is flagged as an app, so
	// "/Applications/X.app/Contents/Profile" becomes "/Applications/X".
	private void setupProfileInstallDirectoryContext(IProfile profile) {
		String profileFolderPath = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		boolean isMacApp = false;
		if ("macosx".equals(Platform.getOS()) //$NON-NLS-1$
				&& profileFolderPath.endsWith(".app/Contents/Profile")) { //$NON-NLS-1$
			isMacApp = true;
			profileFolderPath = profileFolderPath.substring(0, profileFolderPath.length() - ".app/Contents/Profile".length());
		}
		IProfileInstallDirectoriesContext context = getContextProvider().getContext(IProfileInstallDirectoriesContext.class);
		context.setCacheDirectory(new File(profile.getProperty(IProfile.PROP_CACHE)));
		context.setProfileDirectory(new File(profileFolderPath), isMacApp, false);
	}

	// The same operands array is stored in all three contexts, so they share one instance.
	@Override
	protected void saveOperands(Operand[] operands) {
		IProfileUpgradeOperandsContext upgradeContext = getContextProvider().getContext(
				IProfileUpgradeOperandsContext.class);
		upgradeContext.setOperands(operands);
		IProfileCopyOperandsContext copyContext = getContextProvider().getContext(
				IProfileCopyOperandsContext.class);
		copyContext.setOperands(operands);
		IProfileDownloadOperandsContext downloadContext = getContextProvider().getContext(
				IProfileDownloadOperandsContext.class);
		downloadContext.setOperands(operands);
	}

	// The user ID comes from the actionable blueprint, the same one getBlueprintToApply edits.
	@Override
	protected int getUserID() {
		return getContextProvider().getContext(
				IActionableBlueprintContext.class).getActionableBlueprint()
				.getUserID();
	}

	// The catalog is looked up for that same actionable blueprint.
	@Override
	protected ClientCatalog getClientCatalogFromContext() throws Exception {
		IActionableBlueprintContext context = getContextProvider().getContext(
				IActionableBlueprintContext.class);
		ClientBlueprint blueprint = context.getActionableBlueprint();
		return ClientCatalogServices.getCatalogForBlueprint(blueprint);
	}

	// Builds the candidate IU list: source-profile IUs, minus any whose ID equals a feature ID
	// found among the bundled IUs or the installed IUs, then all installed IUs, then the bundled
	// IUs. Matching is by ID only, so a source "a.feature.group" at any version is dropped when
	// the profile holds "a.feature.group", and the installed copy is added instead.
	@Override
	protected List<IInstallableUnit> getBundledIUs() {
		ISourceProfileInstallableUnitsContext sourceIusContext = getContextProvider()
				.getContext(ISourceProfileInstallableUnitsContext.class);
		// Copied into a new list so the removals below leave the context's list untouched.
		List<IInstallableUnit> sources = new ArrayList<IInstallableUnit>(sourceIusContext
				.getInstallableUnits());

		IStandaloneEclipseP2Context context = getContextProvider().getContext(
				IStandaloneEclipseP2Context.class);

		IBundledPluginDeliveryIUsContext deliveryContext = getContextProvider()
				.getContext(IBundledPluginDeliveryIUsContext.class);
		// The bundled IUs are picked by the target Eclipse version.
		List<IInstallableUnit> bundledPluginIUs = deliveryContext
				.getInstallableUnits().get(
						context.getEclipseTarget().getVersion());

		// Features are recognised only by the ".feature.group" or ".feature.jar" suffix of the ID.
		Set<String> featureIds = new HashSet<String>();
		for (IInstallableUnit iu: bundledPluginIUs) {
			if (iu.getId().endsWith(".feature.group") || iu.getId().endsWith(".feature.jar")) {
				featureIds.add(iu.getId());
			}
		}
		
		// also collect the feature IDs already installed in the current profile
		IProfile currentProfile = getContextProvider().getContext(
				IActionableBlueprintContext.class)
				.getActionableBlueprint().getProfile();
		// Holds every installed IU, not only features; the loop below just takes feature IDs from
		// it.
		List<IInstallableUnit> installedFeatureIUs = new ArrayList<IInstallableUnit>(currentProfile.query(QueryUtil.createIUAnyQuery(),
				new NullProgressMonitor()).toSet());
		for (IInstallableUnit iu: installedFeatureIUs) {
			if (iu.getId().endsWith(".feature.group") || iu.getId().endsWith(".feature.jar")) {
				featureIds.add(iu.getId());
			}
		}
		
		// exclude source IUs whose IDs match any of the collected features
		for (Iterator<IInstallableUnit> iuIter = sources.iterator(); iuIter.hasNext(); ) {
			if (featureIds.contains(iuIter.next().getId())) {
				iuIter.remove();
			}
		}
		
		sources.addAll(installedFeatureIUs); // add the IUs installed in the current profile
		
		// Bundled plugin IUs are appended last, after the filtered sources and installed IUs.
		sources.addAll(bundledPluginIUs);
		return sources;
	}

	// Before building operands, sets the install directories and IProfileP2Context to the
	// blueprint's profile. All ten monitor ticks go to querying every installed IU into an
	// IUCollector, which the bridge uses when it fills the operand list for the plan.
	@Override
	protected Operand[] prepareOperands(IProvisioningPlan plan, P2Bridge bridge,
			IProgressMonitor monitor) throws CoreException,
			UnmodifiableScopeException, ConflictingRequirementsException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
		
		IProfile originalProfile = getContextProvider().getContext(
				IActionableBlueprintContext.class)
				.getActionableBlueprint().getProfile();
		setupProfileInstallDirectoryContext(originalProfile);
		IProfileP2Context p2ProfileContext = getContextProvider().getContext(IProfileP2Context.class);
		p2ProfileContext.setProfile(originalProfile);

		// query IUs
		IUCollector collector = new IUCollector();
		collector.addAll(originalProfile.query(QueryUtil.createIUAnyQuery(), subMonitor.newChild(10)));
		List<Operand> operands = new ArrayList<Operand>();

		// The bridge appends to operands; the list is then turned into the returned array.
		bridge.processOperands(originalProfile, plan, operands, collector);
		return operands.toArray(new Operand[operands.size()]);
	}

	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext sink) {
		// no extra information required
		return false;
	}

	// Uses the profile's PROP_ENVIRONMENTS property, falling back to the superclass value when the
	// blueprint has no profile.
	@Override
	protected String getTargetEnvironment() {
		IProfile originalProfile = getContextProvider().getContext(
				IActionableBlueprintContext.class).getActionableBlueprint()
				.getProfile();
		if (originalProfile == null) {
			return super.getTargetEnvironment();
		}
		return originalProfile
				.getProperty(IProfile.PROP_ENVIRONMENTS);
	}
	
	// Crash recovery treats an interrupted run of this processor as a profile upgrade.
	@Override
	protected IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery() {
		return IInstallerCrashContext.InstallAction.UPGRADE_PROFILE;
	}
	
	// Maps outcomes of the inherited run: UpToDateException goes to UpToDateBranch, and any other
	// exception goes to the not-compatible branch with SOFTWARE_RESOLUTION_FAILURE formatted with
	// the user-selected standalone path.
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		try {
			IShortcutsInformationContext shortcutsContext = getContextProvider().getContext(IShortcutsInformationContext.class);
			// Shortcut updating is switched off before the run starts, so it stays off whether the
			// run succeeds, branches or throws.
			shortcutsContext.setShortcutUpdatingEnabled(false);
			return super.runWithErrorHandling(monitor);			
		} catch (UpToDateException e) {
			return branch(new UpToDateBranch());			
		} catch (Exception e) {
			return incompatible(e,
					PluginInstallCompatibilityKeys.SOFTWARE_RESOLUTION_FAILURE,
					getContextProvider().getContext(IStandaloneEclipseDirectoryContext.class)
							.getStandaloneUserSelectedPath());
		}
	}
	
	// Acts only when the plan status matches ERROR and returns null otherwise. On error it picks
	// the missing-software or not-compatible branch and records the matching text key and the
	// user-selected standalone path.
	@Override
	protected SequenceResult validatePlanStatus(IProvisioningPlan plan, ProvisioningContext prov, IProfileChangeRequest request)
			throws CoreException {

		IStatus status = plan.getStatus();
		if (status.matches(IStatus.ERROR)) {
			Collection<URI> sourceURIs = getContextProvider().getContext(
					ISourceProfileInstallableUnitsContext.class).getSourceURIs();
			// A null list of source URIs is replaced by an empty set, so checkIfMissing always
			// gets a list.
			if (sourceURIs == null) {
				sourceURIs = Collections.emptySet();
			}
			MissingSoftwareException missingSoftwareException = MissingSoftwareException.checkIfMissing(plan.getStatus(), plan.getProfile(), request, prov, new ArrayList<URI>(sourceURIs));
			ProvisionException ex;
			IBranch target;
			TextKey key;
			// A detected missing-software case passes its checked update sites and missing
			// capabilities to IMissingSoftwareContext; otherwise the raw plan status is wrapped in
			// a ProvisionException under SOFTWARE_MISMATCH.
			if (missingSoftwareException != null) {
				ex = missingSoftwareException;
				target = new SoftwareMissingBranch();
				IMissingSoftwareContext missingContext = getContextProvider().getContext(IMissingSoftwareContext.class);
				missingContext.setCheckedUpdateSites(missingSoftwareException.getCheckedUpdateSites());
				missingContext.setMissingRequirements(missingSoftwareException.getMissingCapabilities());
				key = PluginInstallCompatibilityKeys.SOFTWARE_MISSING;
			} else {
				ex = new ProvisionException(plan.getStatus());
				target = new SoftwareNotCompatibleBranch();
				key = PluginInstallCompatibilityKeys.SOFTWARE_MISMATCH;
			}
			// Records the current call stack in whichever exception was chosen before it is
			// attached as the error.
			ex.fillInStackTrace();
			return incompatible(target, ex, 
					key,
					getContextProvider().getContext(IStandaloneEclipseDirectoryContext.class)
							.getStandaloneUserSelectedPath());			
		}
		return null;
	}
	
	// Without an explicit branch, failures go to SoftwareNotCompatibleBranch.
	protected SequenceResult incompatible(Throwable t, TextKey textKey, Object... args) {
		return incompatible(new SoftwareNotCompatibleBranch(), t, textKey, args);
	}
	
	// Looks up the text for the key in the configuration and formats it with MessageFormat only
	// when arguments are given, so a text such as "Cannot resolve in {0}" with "/opt/eclipse"
	// becomes "Cannot resolve in /opt/eclipse". It then records the failure point, the description
	// and one error status before switching to the branch.
	protected SequenceResult incompatible(IBranch branch, Throwable t, TextKey textKey, Object... args) {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		String description = configurationContext.get(textKey);
		if (args != null && args.length > 0) {
			description = MessageFormat.format(description, args);
		}
		IUnexpectedErrorContext context = getContextProvider().getContext(
				IUnexpectedErrorContext.class);
		// getClass() gives the runtime class, so a subclass records its own name as the failure
		// point.
		context.setFailurePoint(getClass().getName());
		context.setSimpleErrorDescription(description);
		// A CoreException contributes its own status; any other throwable is wrapped in an ERROR
		// status with the description, and a null throwable yields a status with the description
		// alone.
		if (t instanceof CoreException) {		
			context.addError(((CoreException) t).getStatus());
		} else if (t != null) {
			context.addError(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					description, t));
		} else {
			context.addError(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					description));			
		}
		return branch(branch);
	}

}
