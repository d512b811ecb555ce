/*
 * Loads the p2 artifact repositories listed for the selected delivery package version through the
 * package's provisioning agent and adds those that load to ISourceArtifactsContext. During loading
 * the processor registers itself as the auth callback, so credential prompts come back through
 * getUsernamePassword. That method records the request in IRequestedAuthenticationContext, runs
 * the "authentication-requested" branch and turns the branch's extra data back into p2
 * AuthenticationInfo. The callback is cleared in a finally block once the loop ends.
 */
package com.privavik.pulse.installer.processor.online.delivery;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext.AuthInfo;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse.installer.processor.online.load.AbstractLoadOnlineRepositoriesProcessor;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

@ContextProvider({ISourceArtifactsContext.class, IRequestedAuthenticationContext.class, IAuthCallbackContext.class})
@ContextConsumer({IDeliveryPackageVersionArchitectureContext.class, IDeliveryPackageP2AgentContext.class})
@Branches(required=AbstractLoadOnlineRepositoriesProcessor.AuthenticationRequestedBranch.class)
public class DeliveryLoadOnlinePackageRepositoriesProcessor extends ProcessorWithFatalErrorHandling implements IAuthenticationRequestCallback {
    
    // The branch returns the outer processor's context provider, so the branch reads and writes
    // the same contexts as the processor.
    @BranchID("authentication-requested")
    @ContextProvider({IRequestedAuthenticationContext.class})
    public class AuthenticationRequestedBranch implements IBranch {
        @Override
        public IScopedContextProvider getContextProvider() {
        	return DeliveryLoadOnlinePackageRepositoriesProcessor.this.getContextProvider();
        }
    }
    
    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
        // Returns false for every status and supplies no error description.
        return false;
    }
    
    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
    	// A set, so a repository object returned for more than one site is stored once.
    	Set<IArtifactRepository> repositories = new HashSet<>();
    	
    	IDeliveryPackageVersionArchitectureContext versionArch = 
    			getContextProvider().getContext(IDeliveryPackageVersionArchitectureContext.class);
    	IDeliveryPackageP2AgentContext deliveryP2Context = 
    			getContextProvider().getContext(IDeliveryPackageP2AgentContext.class);
    	IProvisioningAgent agent = deliveryP2Context.getAgent();
		URI[] sites = versionArch.getArchitecture().getVersion().getArtifactRepositories(); 

		// One tick per site, and each load takes one child tick; with three sites the monitor is
		// split into three.
		SubMonitor subMonitor = SubMonitor.convert(monitor, sites.length);
		// Both properties are set before any load and are not restored in this method, so they
		// stay set for the rest of the JVM.
		System.setProperty("pulse.bypass.failsafe", "true");
		System.setProperty("delivery.disable.updateSiteCache", "true");
		
		try {
		    // Registered before any load, so a prompt raised inside loadRepository reaches
		    // getUsernamePassword; the inner finally clears it on return, cancel or exception.
		    getContextProvider().getContext(IAuthCallbackContext.class).setAuthCallback(this);
		    
		    try {
		        IArtifactRepositoryManager manager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.class.getName());
		        for(URI url : sites ) {
		            // Each site's host is handed over before its load, so a prompt during that
		            // load is tied to the right host.
		            getContextProvider().getContext(IAuthCallbackContext.class).prepareForPotentialAuthorization(url.getHost());
		            try {
		                // On cancel the method returns at once, and the repositories loaded so far
		                // are not stored, because storing happens after the inner try.
		                if(monitor.isCanceled())
		                    return SequenceResult.createNext();
		                repositories.add(manager.loadRepository(url, subMonitor.newChild(1)));
		            } catch (ProvisionException pe) {
		                // A site that fails with ProvisionException is logged and skipped, and the
		                // remaining sites are still tried; other exceptions leave the loop.
		                InstallLog.download().log(Level.WARNING, "Could not load {0}", url);
		            }
		        }
		    }
		    finally {
		        getContextProvider().getContext(IAuthCallbackContext.class).setAuthCallback(null);
		    }
		
		    //Store repositories
	    	(getContextProvider().getContext(ISourceArtifactsContext.class)).addArtifactRepositories(repositories);
		} finally {
			// Runs even after a cancel or an exception, so the monitor is always completed.
			subMonitor.done();
		}

		return SequenceResult.createNext();
    }

    @Override
    public AuthenticationInfo getUsernamePassword(
            String repositoryLabel) {
        // Delegates with no existing credentials.
        return getUsernamePassword(repositoryLabel, null);
    }
    
    @Override
    public AuthenticationInfo getUsernamePassword(
            String repositoryLabel, AuthenticationInfo existingInfo) {
        IRequestedAuthenticationContext authenticationContext = 
                getContextProvider().getContext(IRequestedAuthenticationContext.class);
        // Null existing credentials are recorded as a null AuthInfo.
        authenticationContext.addRequestedAuthentication(repositoryLabel, toAuthInfo(existingInfo));
        // The branch's extra data is taken as the user's AuthInfo; if it is null, null is returned
        // to p2.
        return toAuthenticationInfo((AuthInfo)branch(new AuthenticationRequestedBranch()).getExtraData());
    }

    private AuthenticationInfo toAuthenticationInfo(AuthInfo info) {
        if(info==null)
            return null;
        // shouldSave on the installer's AuthInfo maps to the save flag of p2's AuthenticationInfo.
        return new AuthenticationInfo(info.getUserName(), info.getPassword(), info.shouldSave());
    }
    
    private AuthInfo toAuthInfo(AuthenticationInfo info) {
        if(info==null)
            return null;
        // The reverse mapping: p2's saveResult becomes the AuthInfo save flag.
        return new AuthInfo(info.getUserName(), info.getPassword(), info.saveResult());
    }

}
