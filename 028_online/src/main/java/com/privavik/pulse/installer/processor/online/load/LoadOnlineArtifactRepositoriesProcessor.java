/*
 * Loads every artifact repository listed in the profile's provisioning context and adds them to
 * the source-artifacts context. Only remote URIs are sent to the update-site cache refresh, but
 * both file and remote URIs are loaded. During the loads this processor is the authentication
 * callback: a prompt records the location, then runs the authentication-requested branch
 * synchronously and hands its credentials back to p2. A repository that fails with
 * ProvisionException is logged and skipped. A cancellation returns before anything is added to the
 * source-artifacts context.
 */
package com.privavik.pulse.installer.processor.online.load;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

@ContextConsumer({ IProfileP2Context.class, IConfigurationContext.class, IAuthCallbackContext.class })
@ContextProvider({ ISourceArtifactsContext.class, IRequestedAuthenticationContext.class })
@ConfigurationConsumer(LoadOnlineArtifactRepositoriesKeys.class)
@Branches(required = AbstractLoadOnlineRepositoriesProcessor.AuthenticationRequestedBranch.class)
public class LoadOnlineArtifactRepositoriesProcessor extends ProcessorWithFatalErrorHandling
		implements IAuthenticationRequestCallback {

	@Override
	public int getTotalWork() {
		return 100;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// All five ticks go to the cache refresh; the work is then reset to one tick per URI for
		// the loads.
		SubMonitor sm = SubMonitor.convert(monitor, 5);
		URI[] uris = P2Accessor
				.ProvisioningContext_getArtifactRepositories(getContextProvider()
						.getContext(IProfileP2Context.class).getProvisioningContext());

		List<URI> remoteURIs = new ArrayList<>();
		for (URI uri : uris) {
			// File URIs skip the refresh but are still loaded in the loop below.
			if (!URIUtil.isFileURI(uri)) {
				remoteURIs.add(uri);
			}
		}

		UpdateSitesCacheService.getInstance().refreshIfNeeded(remoteURIs.toArray(new URI[remoteURIs.size()]),
				false, sm.newChild(5));

		Set<IArtifactRepository> artifactRepositories = new HashSet<IArtifactRepository>();

		IAuthCallbackContext authContext = getContextProvider().getContext(IAuthCallbackContext.class);
		// With no URIs nothing loads, and an empty set is still added to the artifacts context.
		if (uris.length > 0) {
			// Each cancellation return leaves before the repositories are added, so this run
			// contributes nothing to the artifacts context.
			if (sm.isCanceled()) {
				return SequenceResult.createNext();
			}
			// The callback is set only once there is something to load; the finally block removes
			// it on every exit from the loop, including cancellation returns.
			authContext.setAuthCallback(this);
			try {
				sm.setWorkRemaining(uris.length);
				IArtifactRepositoryManager artifactRepoManager = P2Provider
						.service(IArtifactRepositoryManager.class);
				for (URI uri : uris) {
					if (sm.isCanceled()) {
						return SequenceResult.createNext();
					}
					// Records the host about to be contacted before the load can raise a
					// credential prompt.
					authContext.prepareForPotentialAuthorization(uri.getHost());
					try {
						IArtifactRepository ar = artifactRepoManager.loadRepository(uri,
								sm.newChild(1));
						artifactRepositories.add(ar);
					} catch (ProvisionException e) {
						// Only ProvisionException is caught; any other exception leaves the
						// method.
						InstallLog.download().log(Level.WARNING,
								"Could not load artifacts for repository {0}", uri); //$NON-NLS-1$
					}
				}
			} finally {
				authContext.setAuthCallback(null);
			}
		}

		getContextProvider().getContext(ISourceArtifactsContext.class)
				.addArtifactRepositories(artifactRepositories);

		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		// The configured ERROR_DESCRIPTION text is used whatever the status holds, and the method
		// always returns true.
		errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class)
				.get(LoadOnlineArtifactRepositoriesKeys.ERROR_DESCRIPTION));
		return true;
	}

	@Override
	public UIServices.AuthenticationInfo getUsernamePassword(String location) {
		return getUsernamePassword(location, null);
	}

	@Override
	public UIServices.AuthenticationInfo getUsernamePassword(String location,
			UIServices.AuthenticationInfo previousAttempt) {
		// Stores the location with the converted previous attempt, then runs the branch on this
		// thread; its extra data becomes the returned credentials, and null stands for a cancel.
		IRequestedAuthenticationContext requestedAuthenticationContext = getContextProvider()
				.getContext(IRequestedAuthenticationContext.class);
		requestedAuthenticationContext.addRequestedAuthentication(location, toAuthInfo(previousAttempt));

		IRequestedAuthenticationContext.AuthInfo authInfo = (IRequestedAuthenticationContext.AuthInfo) branch(
				new AuthenticationRequestedBranch()).getExtraData();
		return toAuthenticationInfo(authInfo);
	}

	// Both converters map null to null and carry the save flag across.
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

	// This inner branch carries the same authentication-requested id as the abstract processor's
	// branch named in @Branches, and it resolves contexts through this processor's provider.
	@BranchID("authentication-requested")
	@ContextProvider(IRequestedAuthenticationContext.class)
	public class AuthenticationRequestedBranch implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return LoadOnlineArtifactRepositoriesProcessor.this.getContextProvider();
		}
	}
}
