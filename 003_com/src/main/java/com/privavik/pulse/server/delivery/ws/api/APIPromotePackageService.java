/*
 * Validates a request to promote a package and starts a background job that commits and promotes
 * it through CommitService, then returns at once. A static set of match IDs, shared by every
 * request and job and guarded by synchronizing on the set, stops a second job from being scheduled
 * while one with the same match ID is still running. Requests without a match ID are never
 * deduplicated. Each job removes its match ID in a finally block, so the ID is released whether
 * the commit succeeds, fails or throws. The response also says whether a promote event will be
 * sent, based on the package's portal target.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageResponse;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.promote.PackagePromoteDependencyProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class APIPromotePackageService extends AuthenticatedAdminWebService<APIPromotePackageRequest, APIPromotePackageResponse> {
    private static final long serialVersionUID = -8397577356773574787L;

    /**
     * The set is static, so it is shared by all service instances and jobs, and it is only read or
     * changed inside synchronized(runningPromotes).
     */
    private static Set<String> runningPromotes = new HashSet<String>();

    
    public APIPromotePackageService() {
        super(APIPromotePackageRequest.class);
    }

    @Override
    protected ClientAuthorization getAuthorization(APIPromotePackageRequest request, AuthenticationKey key) {
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
    }
    
    @Override
    protected APIPromotePackageResponse invokeAuthenticated(APIPromotePackageRequest request) throws Exception {
        APIPromotePackageResponse response = new APIPromotePackageResponse();

        // GUID and message are checked only for null, so empty strings pass.
        if(request.getGuid() == null) {
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The GUID of the package must be specified"));
            return response;
        }
        
        if(request.getPromoteMessage() == null) {
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The promote message must be specified"));
            return response;
        }
        
        // schedule promote
        synchronized (runningPromotes) {
            // The check and the add happen under one lock, so two concurrent requests with match
            // "m1" cannot both schedule. The second one, while the first job runs, schedules
            // nothing but still receives OK.
            if(request.getMatchId() == null || !runningPromotes.contains(request.getMatchId())) {
                if(request.getMatchId() != null) {
                    runningPromotes.add(request.getMatchId());
                }
                new APIPromotePackageJob(request).schedule();
            }
        }
        
        response.setStatus(Status.OK_STATUS);
        // The flag is true only when the portal target is exactly "/package", and it is computed
        // even when a duplicate request scheduled no job.
        response.setWillSendPromoteEvent(ModelCache.getInstance().getPortalTargetForPackage(request.getGuid()).equals("/package"));
        return response;
    }
    
    /**
     * Promotes the package in the background.
     */
    private final class APIPromotePackageJob extends Job {
        /**
         * The original request is kept so the job can read the user, the promote options and the
         * match ID it must release.
         */
        private APIPromotePackageRequest promoteRequest;

        public APIPromotePackageJob(APIPromotePackageRequest promoteRequest) {
            super("API Promote Package");
            this.promoteRequest = promoteRequest;
        }

        protected IStatus run(IProgressMonitor monitor) {
            try {
                CommitRequest commitRequest = new CommitRequest();
                // A fresh key is built and only the user is copied from the caller's key.
                commitRequest.setAuthentication(new AuthenticationKey());
                commitRequest.getAuthentication().setUser(promoteRequest .getAuthentication().getUser());
                commitRequest.setComment(promoteRequest.getPromoteMessage());
                // Promote is always flagged, while build-on-promote is added only when the request
                // asks for it.
                commitRequest.setPromote(new FlagValue());
                if(promoteRequest.isScheduleForBuild()) {
                    commitRequest.setBuildOnPromote(new FlagValue());
                }
                // The current version is fixed at "0.0.0" and the directory is derived from the
                // GUID, so guid "abc" gives "metavc/packages/abc". The commit is given the empty
                // dependency provider.
                commitRequest.setCurrentVersion("0.0.0");
                commitRequest.setDirectoryPath("metavc/packages/" + promoteRequest.getGuid());
                commitRequest.setStreamProvider(PackagePromoteDependencyProvider.EMPTY_PROVIDER);
                
                CommitService service = new CommitService(true, true);
                IStatus status = service.invokeAuthenticated(commitRequest).getStatus();
                // A null status counts as success, and a non-OK status becomes the job's result.
                if (status != null && !status.isOK())
                    return status;
            } catch (Exception e) {
                // Exceptions are logged as severe and turned into an ERROR status, so the job
                // returns a result instead of throwing.
                DeliveryLog.io().log(Level.SEVERE, "Can not promote package from api request", e);
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Can not promote package from api request", e);
            } finally {
                // This runs on every return path, including the early non-OK return, so the match
                // ID is always freed for later requests.
                synchronized (runningPromotes) {
                    if(promoteRequest.getMatchId() != null) {
                        runningPromotes.remove(promoteRequest.getMatchId());
                    }
                }                
            }
            return Status.OK_STATUS;
        }
    }
}
