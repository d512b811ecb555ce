/*
 * Prepares the install of the bundled plugin units into an Eclipse whose profile p2 manages, or
 * routes the installer to an up-to-date, missing-software, incompatible or authentication branch.
 * run first queries the profile for each primary unit; only if one is absent does it gather known
 * and update-site repository URIs, load them with this processor set as the authentication
 * callback, and resolve a plan. quickResolve tries a plan from the bundled units alone;
 * fullResolve retries against the repositories when that fails. A successful plan's operands,
 * profile and provisioning context are written to the shared contexts, and known repositories are
 * re-enabled on every exit after they were listed.
 */
package com.privavik.pulse.installer.processor.online.plugin;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IBundledPluginDeliveryIUsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IMissingSoftwareContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext.AuthInfo;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.processor.offline.plugin.MissingSoftwareException;
import com.privavik.pulse.installer.processor.offline.plugin.PluginInstallCompatibilityKeys;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse.installer.processor.online.load.AbstractLoadOnlineRepositoriesProcessor;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

@ContextConsumer({ IStandaloneEclipseP2Context.class,
		IStandaloneEclipseDirectoryContext.class,
		IBundledPluginDeliveryIUsContext.class,
		IInstallerInstanceContext.class, IAuthCallbackContext.class,
		IConfigurationContext.class })
@ContextProvider({ IProfileUpgradeOperandsContext.class,
		IProfileCopyOperandsContext.class,
		IProfileDownloadOperandsContext.class, IProfileP2Context.class,
		IRequestedAuthenticationContext.class,
		ISourceArtifactsContext.class, IUnexpectedErrorContext.class,
		IMissingSoftwareContext.class })
@Branches(required = {
		PreparePluginInstallForP2ManagedProfileProcessor.SoftwareNotCompatibleBranch.class,
		PreparePluginInstallForP2ManagedProfileProcessor.SoftwareMissingBranch.class,
		PreparePluginInstallForP2ManagedProfileProcessor.UpToDateBranch.class,
		AbstractLoadOnlineRepositoriesProcessor.AuthenticationRequestedBranch.class })
@ConfigurationConsumer({ PluginInstallCompatibilityKeys.class })
public class PreparePluginInstallForP2ManagedProfileProcessor extends Processor
		implements IAuthenticationRequestCallback {
	@Override
	public int getTotalWork() {
		// Progress weight this processor reports to the installer sequence; run splits the monitor
		// it is given into its own 66 units.
		return 500;
	}
	
	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		// Work plan: 3 units after the local check, 50 for repository loading, 5 for the quick
		// resolve, 10 for the full resolve, and the rest for registering source repositories.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 66);
		
		// Stays false when the profile is null or the unit list is empty, so both cases end in the
		// up-to-date branch.
		boolean missing = false;
		MEclipseTarget eclipseTarget = getContextProvider()
				.getContext(IStandaloneEclipseP2Context.class).getEclipseTarget();
		List<IInstallableUnit> ius = getContextProvider()
				.getContext(IBundledPluginDeliveryIUsContext.class)
				.inferPrimaryIUsFor(eclipseTarget);
		IProfile profile = getContextProvider()
				.getContext(IStandaloneEclipseP2Context.class).getProfile();
		IProgressMonitor subProgressMonitor = new NullProgressMonitor();
		if(profile != null) {
			// Stops at the first unit the profile lacks; one absent unit is enough to need an
			// install.
			for(IInstallableUnit iu : ius) {
				// createIUQuery on the unit matches its id and version, so an installed unit of
				// another version also counts as missing.
				IQuery<IInstallableUnit> localQuery = QueryUtil.createIUQuery(iu);
				IQueryResult<IInstallableUnit> localResult = profile.query(localQuery,
						subProgressMonitor);
				if(localResult.isEmpty()) {
					missing = true;
					break;
				}
			}
		}
			
		if(!missing) {
			// nothing to install, perform some fake work before reporting up to date
			subMonitor.setWorkRemaining(10);
			for(int i = 0; i < 10; i++) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				subMonitor.worked(1);
			}
			
			return branch(new UpToDateBranch());			
		}
		
		// Reached only when at least one primary unit is absent from a non-null profile.
		subMonitor.worked(3);

		IMetadataRepositoryManager metadataRepositoryManager = P2Provider
				.service(IMetadataRepositoryManager.class);
		// Known metadata repositories matching flag 2; the finally block below sets each of them
		// enabled again.
		List<URI> disabledRepositories = new ArrayList<URI>(Arrays.asList(metadataRepositoryManager
				.getKnownRepositories(2)));

		IArtifactRepositoryManager artifactRepositoryManager = P2Provider
				.service(IArtifactRepositoryManager.class);
		List<URI> disabledArtifactRepo = new ArrayList<URI>(Arrays.asList(artifactRepositoryManager
				.getKnownRepositories(2)));

		try {
			// TreeSet drops duplicate URIs and orders them by URI comparison, so each repository
			// is loaded only once.
			Set<URI> allRepositories = new TreeSet<URI>();
			allRepositories.addAll(disabledArtifactRepo);

			Set<URI> finalMetadataRepositories = new TreeSet<URI>();
			finalMetadataRepositories.addAll(disabledRepositories);

			// discover also repositories from the target blueprint
			discoverArtifactRepositories(eclipseTarget, allRepositories);
			// Metadata set becomes the known metadata URIs plus the known artifact and site URIs;
			// it is the full list loadRepositories walks.
			finalMetadataRepositories.addAll(allRepositories);

			// route authentication requests through this processor while loading
			getContextProvider().getContext(IAuthCallbackContext.class)
					.setAuthCallback(this);

			// Filled by loadRepositories with the artifact repositories whose URI is in
			// allRepositories, and registered as sources only after a successful resolve.
			List<IArtifactRepository> sourceArtifactRepositories = new ArrayList<IArtifactRepository>();
			try {
				// load all repositories
				loadRepositories(subMonitor.newChild(50), allRepositories,
						finalMetadataRepositories, sourceArtifactRepositories);
			} finally {
				// always reset the authentication callback
				getContextProvider().getContext(IAuthCallbackContext.class)
						.setAuthCallback(null);
			}
			// Cancelling while loading ends with a plain next result rather than a branch, so
			// nothing is written to the plan contexts.
			if (subMonitor.isCanceled()) {
				return SequenceResult.createNext();
			}

			try {
				// A false return means the bundled units alone could not be planned; only then is
				// the slower resolve against the loaded repositories tried.
				if (!quickResolve(profile, eclipseTarget, ius, subMonitor
						.newChild(5))) {
					if (subMonitor.isCanceled()) {
						return SequenceResult.createNext();
					}

					// The metadata list passed is the known metadata URIs only, while artifact
					// lookup uses the known artifact URIs plus the site URIs.
					fullResolve(profile, eclipseTarget, ius,
							disabledRepositories, allRepositories, subMonitor
									.newChild(10));
				}
			} catch (MissingSoftwareException mse) {
				// Records which update sites were checked and which capabilities could not be
				// found, so the missing-software branch can show them.
				IMissingSoftwareContext missingContext = getContextProvider()
						.getContext(IMissingSoftwareContext.class);
				missingContext.setCheckedUpdateSites(mse
						.getCheckedUpdateSites());
				missingContext.setMissingRequirements(mse
						.getMissingCapabilities());

				// The user-selected Eclipse path is passed as the MessageFormat argument of the
				// configured text.
				return incompatible(new SoftwareMissingBranch(), mse,
						PluginInstallCompatibilityKeys.SOFTWARE_MISSING, getContextProvider().getContext(
						IStandaloneEclipseDirectoryContext.class)
						.getStandaloneUserSelectedPath());
				
			} catch (ProvisionException pe) {
				// Resolution failures that are not missing software are reported as a software
				// mismatch.
				return incompatible(
						pe,
						PluginInstallCompatibilityKeys.SOFTWARE_MISMATCH,
						getContextProvider().getContext(
								IStandaloneEclipseDirectoryContext.class)
								.getStandaloneUserSelectedPath());
			} catch (UpToDateException utde) {
				// fullResolve throws this when its change request has no additions left.
				return branch(new UpToDateBranch());
			} catch (Exception e) {
				return incompatible(
						e,
						PluginInstallCompatibilityKeys.SOFTWARE_RESOLUTION_FAILURE,
						getContextProvider().getContext(
								IStandaloneEclipseDirectoryContext.class)
								.getStandaloneUserSelectedPath());
			}

			// register the loaded site artifact repositories as sources
			subMonitor.setWorkRemaining(1);
			// Reached only after a plan was stored; the artifact repositories loaded from site or
			// known artifact URIs become download sources.
			ISourceArtifactsContext sourceArtifactsContext = getContextProvider()
					.getContext(ISourceArtifactsContext.class);
			for (IArtifactRepository repo : sourceArtifactRepositories) {
				sourceArtifactsContext.addArtifactRepository(repo);
			}
			subMonitor.worked(1);
		} finally {
			// re-enable all known repositories
			for (URI uri : disabledRepositories)
				metadataRepositoryManager.setEnabled(uri, true);
			for (URI uri : disabledArtifactRepo)
				artifactRepositoryManager.setEnabled(uri, true);
		}

		return SequenceResult.createNext();
	}

	// Loads each URI in allRepositories as both a metadata and an artifact repository;
	// siteRepositories only selects which loaded artifact repositories are returned as sources.
	protected void loadRepositories(SubMonitor sm, Set<URI> siteRepositories,
			Set<URI> allRepositories, List<IArtifactRepository> sourceArtifactRepositories) {
		// No URIs means no cache refresh and no loading at all.
		if (allRepositories.isEmpty())
			return;

		// refresh the local cache of the update sites if needed
		sm.beginTask("", 60);
		// 50 of the 60 units go to refreshing the update-site cache before any repository is
		// loaded.
		UpdateSitesCacheService.getInstance().refreshIfNeeded(
				allRepositories.toArray(new URI[allRepositories.size()]),
				false, sm.newChild(50));
		// One unit per metadata load and one per artifact load; three URIs, for example, give six
		// units.
		sm.setWorkRemaining(allRepositories.size() * 2);

		IMetadataRepositoryManager metadataRepositoryManager = P2Provider
				.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifactRepositoryManager = P2Provider
				.service(IArtifactRepositoryManager.class);

		for (URI uri : allRepositories) {
			if (sm.isCanceled())
				break;

			// Lets the authentication context know which host may ask for credentials next, before
			// the load that may trigger the callback.
			getContextProvider().getContext(IAuthCallbackContext.class)
					.prepareForPotentialAuthorization(uri.getHost());

			try {
				// A failed load is logged as a warning and the loop continues with the next URI,
				// so one unreachable site does not stop the others.
				metadataRepositoryManager.loadRepository(uri, sm.newChild(1));
			} catch (ProvisionException e) {
				InstallLog.download().log(Level.WARNING,
						"Could not load {0}", uri);
			}

			// Checked again between the two loads so a cancel during the metadata load skips the
			// artifact load.
			if (sm.isCanceled())
				break;

			try {
				IArtifactRepository loadedRepo = artifactRepositoryManager
						.loadRepository(uri, sm.newChild(1));
				// A repository that failed to load is never added as a source.
				if (siteRepositories.contains(uri))
					sourceArtifactRepositories.add(loadedRepo);
			} catch (ProvisionException e) {
				InstallLog.download().log(Level.WARNING,
						"Could not load {0}", uri);
			}

		}
	}

	// Adds the update-site URLs of every software entry of the target's installer plugin to
	// allRepositories; entries without update sites are skipped.
	protected void discoverArtifactRepositories(MEclipseTarget target,
			Set<URI> allRepositories) {
		for (MSoftware software : target.getPluginFromInstaller()
				.getSoftware()) {
			if (software.getUpdateSites() == null)
				continue;

			for (MUpdateSite site : software.getUpdateSites()) {
				try {
					// Any URL that URIUtil cannot parse is dropped without logging.
					allRepositories.add(URIUtil.fromString(site.getUrl()));
				} catch (Exception e) {
					// ignore incorrect URIs
				}
			}
		}
	}

	// Plans the root units with no metadata or artifact repositories, using only the bundled units
	// of the target as extra units. Returns false on an error status without touching the
	// contexts; on success stores the plan, its operands, the profile and the provisioning
	// context, and returns true.
	private boolean quickResolve(IProfile profile, MEclipseTarget target,
			List<IInstallableUnit> rootIUs, SubMonitor subMonitor)
			throws UpToDateException {
		IPlanner planner = P2Provider.service(IPlanner.class);
		ProvisioningContext p2Context = new ProvisioningContext(P2Provider
				.getAgent());
		p2Context
				.setExtraInstallableUnits(getContextProvider()
						.getContext(IBundledPluginDeliveryIUsContext.class)
						.getIUsForTarget(target));
		p2Context.setArtifactRepositories(new URI[] {});
		p2Context.setMetadataRepositories(new URI[] {});
		// Turns off p2's explanation of failed resolution, which only the quick attempt can afford
		// to skip since a failure here just leads to fullResolve.
		p2Context.setProperty("org.eclipse.equinox.p2.director.explain", "false");

		IProfileChangeRequest changeRequest = planner
				.createChangeRequest(profile);
		changeRequest.addAll(rootIUs);

		IProvisioningPlan result = planner.getProvisioningPlan(changeRequest,
				p2Context, subMonitor);
		if (result.getStatus().matches(IStatus.ERROR)) {
			return false;
		}
		// The plan is stored only after the status check, so a failed quick attempt leaves the
		// previous plan in place.
		getContextProvider().getContext(IStandaloneEclipseP2Context.class)
				.setPlan(result);

		// extract operands from the plan
		Operand[] operands = P2Accessor
				.ProvisioningPlan_getOperands(result);
		// The same operand array is handed to the upgrade, copy and download contexts, which share
		// it.
		getContextProvider().getContext(IProfileUpgradeOperandsContext.class)
				.setOperands(operands);
		getContextProvider().getContext(IProfileCopyOperandsContext.class)
				.setOperands(operands);
		getContextProvider().getContext(IProfileDownloadOperandsContext.class)
				.setOperands(operands);
		// A null blueprint and the current profile mark the plan as applying to the existing
		// profile.
		getContextProvider().getContext(IProfileP2Context.class)
				.setBlueprintForProfile(null);
		getContextProvider().getContext(IProfileP2Context.class).setProfile(
				profile);
		getContextProvider().getContext(IProfileP2Context.class)
				.setProvisioningContext(p2Context);

		return true;
	}

	// Plans the root units against the given metadata repositories and the artifact repositories
	// in allRepositories, removing other installed versions of each root unit. Throws
	// UpToDateException when there is nothing to add, MissingSoftwareException when the failure is
	// traced to absent software, or ProvisionException for any other error status; on success
	// writes the same contexts as quickResolve.
	protected void fullResolve(IProfile profile, MEclipseTarget target,
			List<IInstallableUnit> rootIUs, List<URI> metadataRepositories,
			Set<URI> allRepositories, SubMonitor subMonitor) throws Exception {
		IPlanner planner = P2Provider.service(IPlanner.class);
		ProvisioningContext p2Context = new ProvisioningContext(P2Provider
				.getAgent());
		p2Context
				.setExtraInstallableUnits(getContextProvider()
						.getContext(IBundledPluginDeliveryIUsContext.class)
						.getIUsForTarget(target));
		p2Context.setArtifactRepositories(allRepositories
				.toArray(new URI[allRepositories.size()]));
		p2Context.setMetadataRepositories(metadataRepositories
				.toArray(new URI[metadataRepositories.size()]));

		IProfileChangeRequest changeRequest = planner
				.createChangeRequest(profile);
		changeRequest.addAll(rootIUs);
		// Uninstalls each installed unit that shares a root unit's id but has another version, so
		// the request replaces old versions instead of adding alongside them.
		changeRequest.removeAll(findExistingIUs(rootIUs, profile));

		IProvisioningPlan result;

		// Checked before planning so an empty request never reaches the planner.
		if (changeRequest.getAdditions().isEmpty()) {
			// nothing new to install
			subMonitor.worked(1);
			throw new UpToDateException();
		}

		result = planner.getProvisioningPlan(changeRequest, p2Context,
				subMonitor);

		// Stored before the status check, so even a failed plan is left in the context.
		getContextProvider().getContext(IStandaloneEclipseP2Context.class)
				.setPlan(result);

		if (result.getStatus().matches(IStatus.ERROR)) {
			// A null result means the error status does not point to missing software, and the
			// generic provision error is thrown instead.
			MissingSoftwareException mse = MissingSoftwareException
					.checkIfMissing(result.getStatus(), profile, changeRequest,
							p2Context, new ArrayList<URI>(
									metadataRepositories));
			if (mse != null) {
				// Resets the stack trace to this throw point, since the exception was built inside
				// checkIfMissing.
				mse.fillInStackTrace();
				throw mse;
			}

			throw new ProvisionException(result.getStatus());
		}

		// extract operands from the plan
		Operand[] operands = P2Accessor
				.ProvisioningPlan_getOperands(result);
		getContextProvider().getContext(IProfileUpgradeOperandsContext.class)
				.setOperands(operands);
		getContextProvider().getContext(IProfileCopyOperandsContext.class)
				.setOperands(operands);
		getContextProvider().getContext(IProfileDownloadOperandsContext.class)
				.setOperands(operands);
		getContextProvider().getContext(IProfileP2Context.class)
				.setBlueprintForProfile(null);
		getContextProvider().getContext(IProfileP2Context.class).setProfile(
				profile);
		getContextProvider().getContext(IProfileP2Context.class)
				.setProvisioningContext(p2Context);
	}

	// Returns installed units whose id matches a root unit but whose version differs; the exact
	// version match is left out so it is not removed. For a root unit at version 2 with versions 1
	// and 2 installed, only version 1 is returned.
	private Collection<IInstallableUnit> findExistingIUs(
			Collection<IInstallableUnit> ius, IProfile profile) {
		Set<IInstallableUnit> existingIUs = new HashSet<IInstallableUnit>();
		for (IInstallableUnit iu : ius) {
			IQueryResult<IInstallableUnit> query = profile.query(QueryUtil
					.createIUQuery(iu.getId()), new NullProgressMonitor());
			if (query.isEmpty())
				continue;

			for(IInstallableUnit existing : query.toSet()) {
				if (!iu.getVersion().equals(existing.getVersion())) {
					existingIUs.add(existing);
				}
			}						
		}

		return existingIUs;
	}

	@Override
	public AuthenticationInfo getUsernamePassword(String location) {
		return getUsernamePassword(location, null);
	}

	@Override
	public AuthenticationInfo getUsernamePassword(String location,
			AuthenticationInfo previousInfo) {
		// Records the location and any previous credentials so the authentication branch knows
		// what to ask for.
		getContextProvider().getContext(IRequestedAuthenticationContext.class)
				.addRequestedAuthentication(location,
						toAuthInfo(previousInfo));
		// Blocks on the authentication branch and reads the credentials it returns as extra data;
		// a null result is passed on to p2 as null.
		AuthInfo authInfo = (AuthInfo) branch(
				new AuthenticationRequestedBranch()).getExtraData();
		return toAuthenticationInfo(authInfo);
	}

	// Converts the installer's credential object into p2's form, keeping null as null.
	private AuthenticationInfo toAuthenticationInfo(AuthInfo authInfo) {
		if (authInfo == null)
			return null;
		return new AuthenticationInfo(authInfo.getUserName(), authInfo
				.getPassword(), authInfo.shouldSave());
	}

	// Converts p2's credential object into the installer's form, keeping null as null.
	private AuthInfo toAuthInfo(AuthenticationInfo authInfo) {
		if (authInfo == null)
			return null;
		return new AuthInfo(authInfo.getUserName(), authInfo.getPassword(),
				authInfo.saveResult());
	}

	@BranchID("software-not-compatible")
	class SoftwareNotCompatibleBranch implements IBranch {
		@Override
		public IScopedContextProvider getContextProvider() {
			return PreparePluginInstallForP2ManagedProfileProcessor.this
					.getContextProvider();
		}
	}

	@BranchID("missing-software")
	class SoftwareMissingBranch implements IBranch {
		@Override
		public IScopedContextProvider getContextProvider() {
			return PreparePluginInstallForP2ManagedProfileProcessor.this
					.getContextProvider();
		}
	}

	@BranchID("software-up-to-date")
	class UpToDateBranch implements IBranch {
		@Override
		public IScopedContextProvider getContextProvider() {
			return PreparePluginInstallForP2ManagedProfileProcessor.this
					.getContextProvider();
		}
	}

	@BranchID("authentication-requested")
	@ContextProvider(IRequestedAuthenticationContext.class)
	public class AuthenticationRequestedBranch implements IBranch {
		@Override
		public IScopedContextProvider getContextProvider() {
			return PreparePluginInstallForP2ManagedProfileProcessor.this
					.getContextProvider();
		}
	}

	// Checked signal used only to carry the nothing-to-add case from fullResolve back to run.
	class UpToDateException extends Exception {
		private static final long serialVersionUID = -8775346157700378601L;
	}

	// Uses the generic software-not-compatible branch when no other branch is given.
	protected SequenceResult incompatible(Throwable ex,
			TextKey incompatibilityType, Object... incompatibilityArguments) {
		return incompatible(new SoftwareNotCompatibleBranch(), ex,
				incompatibilityType, incompatibilityArguments);

	}

	// Looks up the configured message text for the key, fills in the arguments, and records the
	// failure point, message and an error status before taking the given branch.
	protected SequenceResult incompatible(IBranch branch, Throwable ex,
			TextKey incompatibilityType, Object... incompatibilityArguments) {
		String message = getContextProvider().getContext(
				IConfigurationContext.class).get(incompatibilityType);

		// MessageFormat is applied only when arguments are given, so a text without arguments
		// keeps any braces it contains.
		if (incompatibilityArguments != null
				&& incompatibilityArguments.length > 0)
			message = MessageFormat.format(message, incompatibilityArguments);

		IUnexpectedErrorContext errorContext = getContextProvider().getContext(
				IUnexpectedErrorContext.class);
		// The runtime class name is recorded, so a subclass reports its own name as the failure
		// point.
		errorContext.setFailurePoint(getClass().getName());
		errorContext.setSimpleErrorDescription(message);
		// A CoreException, such as ProvisionException, keeps its own status; other throwables are
		// wrapped with the message, and a null throwable gives a status with the message only.
		if (ex instanceof CoreException)
			errorContext.addError(((CoreException) ex).getStatus());
		else if (ex != null)
			errorContext.addError(new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.processor.online", message,
					ex)); // $NON-NLS-1$
		else
			errorContext.addError(new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.processor.online", message)); // $NON-NLS-1$
		return branch(branch);
	}
}
