/*
 * Loads the metadata and artifact repositories named by a blueprint, which a subclass supplies,
 * and publishes what they hold to the installer contexts. Repository URIs are derived from the
 * blueprint's merged requirements and catalog, and the update-site cache is refreshed for them.
 * Each repository is then loaded: installable units and JRE units are collected from metadata
 * repositories, and artifact repositories are gathered. While loading, this object is the
 * authentication callback, and each credential prompt runs the authentication-requested branch
 * synchronously. Bundled units providing the pulse.oneinstall capability are added before the
 * results are published.
 */
package com.privavik.pulse.installer.processor.online.load;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IBundledInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

@ConfigurationConsumer(LoadOnlineBlueprintRepositoriesKeys.class)
@ContextConsumer({ IConfigurationContext.class, IBundledInstallableUnitsContext.class,
		IAuthCallbackContext.class })
@ContextProvider({ ISourceArtifactsContext.class, ISourceProfileInstallableUnitsContext.class,
		IRequestedAuthenticationContext.class })
@Branches(required = AbstractLoadOnlineRepositoriesProcessor.AuthenticationRequestedBranch.class)
public abstract class AbstractLoadOnlineRepositoriesProcessor
		extends ProcessorWithFatalErrorHandling
		implements IAuthenticationRequestCallback {

	@Override
	public int getTotalWork() {
		return 150;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Fifty ticks: five after resolving URIs, 42 for the cache refresh, and the remainder is
		// reset per URI below.
		SubMonitor sm = SubMonitor.convert(monitor, 50);

		Set<URI> metadataURIs = getMetadataURIs();
		Set<URI> artifactURIs = getArtifactURIs();
		// The union means a URI listed as both a metadata and an artifact repository is refreshed
		// once and visited once, doing both loads in the same pass.
		Set<URI> uris = new HashSet<URI>(metadataURIs);
		uris.addAll(artifactURIs);

		sm.worked(5);

		Set<IArtifactRepository> artifactRepositories = new HashSet<IArtifactRepository>();
		Set<IInstallableUnit> allIUs = new HashSet<IInstallableUnit>();

		IAuthCallbackContext authContext = getContextProvider().getContext(IAuthCallbackContext.class);
		// The finally block clears the callback on every exit, including cancellation returns and
		// exceptions.
		authContext.setAuthCallback(this);
		// Sorted by the units' natural ordering, so the same JRE unit found in several
		// repositories is kept once.
		SortedSet<IInstallableUnit> jreIus = new TreeSet<IInstallableUnit>();
		try {

			UpdateSitesCacheService.getInstance().refreshIfNeeded(uris.toArray(new URI[uris.size()]),
					false, sm.newChild(42));

			if (!uris.isEmpty()) {
				// Each cancellation return leaves the method before anything is published, so the
				// output contexts keep their previous state.
				if (sm.isCanceled()) {
					return SequenceResult.createNext();
				}

				// Three ticks per URI cover the load, unit query and JRE query of a metadata
				// repository; for example, 4 URIs give 12 ticks, and a URI that is also an
				// artifact repository asks for a fourth tick for that load.
				sm.setWorkRemaining(uris.size() * 3);
				IMetadataRepositoryManager metadataRepoManager = P2Provider
						.service(IMetadataRepositoryManager.class);
				IArtifactRepositoryManager artifactRepoManager = P2Provider
						.service(IArtifactRepositoryManager.class);
				for (URI uri : uris) {
					// Records the host about to be contacted before any credential prompt the load
					// may raise reaches getUsernamePassword.
					authContext.prepareForPotentialAuthorization(uri.getHost());
					try {
						if (sm.isCanceled()) {
							return SequenceResult.createNext();
						}
						if (metadataURIs.contains(uri)) {
							IMetadataRepository mr = metadataRepoManager.loadRepository(uri,
									sm.newChild(1));
							allIUs.addAll(mr.query(QueryUtil.ALL_UNITS, sm.newChild(1)).toSet());

							jreIus.addAll(readJreIUs(mr, sm.newChild(1)));
						}
						if (sm.isCanceled()) {
							return SequenceResult.createNext();
						}
						if (artifactURIs.contains(uri)) {
							IArtifactRepository ar = artifactRepoManager.loadRepository(uri,
									sm.newChild(1));
							artifactRepositories.add(ar);
						}

					} catch (ProvisionException e) {
						// Only ProvisionException is caught per URI: that repository is logged and
						// skipped, and the loop goes on; any other exception leaves the method.
						InstallLog.download().log(Level.WARNING, "Could not load {0}", uri); //$NON-NLS-1$
					}
				}

			}
		} finally {
			authContext.setAuthCallback(null);
		}

		// Each bundled unit with at least one capability in the pulse.oneinstall namespace is
		// added; break stops at the first match, and the set ignores units already present.
		for (IInstallableUnit bundledIU : getContextProvider()
				.getContext(IBundledInstallableUnitsContext.class).getInstallableUnits()) {
			// include flat-packed content automatically
			for (IProvidedCapability cap : bundledIU.getProvidedCapabilities()) {
				if (cap.getNamespace().equals("pulse.oneinstall")) { //$NON-NLS-1$
					allIUs.add(bundledIU);
					break;
				}
			}
		}

		// Artifact repositories are added to whatever the context already holds, while the source
		// URIs, units and JRE units go through setters.
		getContextProvider().getContext(ISourceArtifactsContext.class)
				.addArtifactRepositories(artifactRepositories);
		getContextProvider().getContext(ISourceProfileInstallableUnitsContext.class)
				.setSourceURIs(metadataURIs);
		getContextProvider().getContext(ISourceProfileInstallableUnitsContext.class)
				.setInstallableUnits(new ArrayList<IInstallableUnit>(allIUs));
		getContextProvider().getContext(ISourceProfileInstallableUnitsContext.class)
				.setJREInstallableUnits(jreIus);

		return SequenceResult.createNext();
	}

	// Builds one requirement on the name java in a fixed namespace with the empty version range,
	// which p2 treats as accepting every version. The match expression keeps a unit that satisfies
	// any requirement in the set bound to $0.
	private SortedSet<IInstallableUnit> readJreIUs(IMetadataRepository mr, SubMonitor subMonitor) {
		IRequirement jreReq = MetadataFactory.createRequirement(
				"com.poweredbypulse.software", "java", VersionRange.emptyRange, null, false, true); //$NON-NLS-1$//$NON-NLS-2$
		Set<IRequirement> reqs = new HashSet<IRequirement>();
		reqs.add(jreReq);
		IQueryResult<IInstallableUnit> resultIus = mr.query(
				QueryUtil.createMatchQuery("$0.exists(rc | this ~= rc)", new Object[] { reqs }), //$NON-NLS-1$
				subMonitor.newChild(1));

		return new TreeSet<>(resultIus.toSet());
	}

	// Resolves the blueprint from the subclass, merges its requirements with the flag false, and
	// asks P2Bridge for metadata repositories under the blueprint's catalog; the set removes
	// repeated URIs.
	protected Set<URI> getMetadataURIs() throws Exception {
		SortedSet<ClientBlueprintRequirement> requirements;
		IClientBlueprintMeta blueprintMeta = getBlueprintMeta();
		requirements = blueprintMeta.getMergedRequirements(false);

		ClientCatalog catalogForBlueprint = ClientCatalogServices.getCatalogForBlueprint(blueprintMeta);

		Set<URI> metadataURIs = new HashSet<URI>();
		URI[] repositories = P2Bridge.getMetadataRepositories(requirements, catalogForBlueprint);
		metadataURIs.addAll(Arrays.asList(repositories));

		return metadataURIs;
	}

	// The same steps as getMetadataURIs, but for artifact repositories; each call resolves the
	// blueprint on its own.
	protected Set<URI> getArtifactURIs() throws Exception {
		SortedSet<ClientBlueprintRequirement> requirements;
		IClientBlueprintMeta blueprintMeta = getBlueprintMeta();
		requirements = blueprintMeta.getMergedRequirements(false);

		ClientCatalog catalogForBlueprint = ClientCatalogServices.getCatalogForBlueprint(blueprintMeta);

		Set<URI> artifactURIs = new HashSet<URI>();
		URI[] repositories = P2Bridge.getArtifactRepositories(requirements, catalogForBlueprint);
		artifactURIs.addAll(Arrays.asList(repositories));

		return artifactURIs;
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// The configured ERROR_DESCRIPTION text becomes the description whatever the status holds,
		// and the method always returns true.
		errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class)
				.get(LoadOnlineBlueprintRepositoriesKeys.ERROR_DESCRIPTION));
		return true;
	}

	// Subclasses supply the blueprint whose requirements decide which repositories load.
	protected abstract IClientBlueprintMeta getBlueprintMeta();

	@Override
	public UIServices.AuthenticationInfo getUsernamePassword(String location) {
		// A null previous attempt marks a first request for this location.
		return getUsernamePassword(location, null);
	}

	@Override
	public UIServices.AuthenticationInfo getUsernamePassword(String location,
			UIServices.AuthenticationInfo previousAttempt) {
		// Stores the location with the previous attempt, then runs the authentication-requested
		// branch on this thread and returns the credentials it leaves as extra data; a null result
		// maps to null, which the interface treats as a cancel.
		IRequestedAuthenticationContext requestedAuthenticationContext = getContextProvider()
				.getContext(IRequestedAuthenticationContext.class);
		requestedAuthenticationContext.addRequestedAuthentication(location,
				toAuthInfo(previousAttempt));

		IRequestedAuthenticationContext.AuthInfo authInfo = (IRequestedAuthenticationContext.AuthInfo) branch(
				new AuthenticationRequestedBranch()).getExtraData();
		return toAuthenticationInfo(authInfo);
	}

	// Both converters map null to null and carry the save flag across between the installer's
	// AuthInfo and p2's AuthenticationInfo.
	private UIServices.AuthenticationInfo toAuthenticationInfo(IRequestedAuthenticationContext.AuthInfo authInfo) {
		if (authInfo == null) {
			return null;
		}
		return new UIServices.AuthenticationInfo(authInfo.getUserName(), authInfo.getPassword(),
				authInfo.shouldSave());
	}

	private IRequestedAuthenticationContext.AuthInfo toAuthInfo(UIServices.AuthenticationInfo attempt) {
		if (attempt == null) {
			return null;
		}
		return new IRequestedAuthenticationContext.AuthInfo(attempt.getUserName(), attempt.getPassword(),
				attempt.saveResult());
	}

	// The branch uses the processor's own context provider, so it can see the
	// requested-authentication entry written just before it runs.
	@BranchID("authentication-requested")
	@ContextProvider(IRequestedAuthenticationContext.class)
	public class AuthenticationRequestedBranch implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return AbstractLoadOnlineRepositoriesProcessor.this.getContextProvider();
		}
	}

}
