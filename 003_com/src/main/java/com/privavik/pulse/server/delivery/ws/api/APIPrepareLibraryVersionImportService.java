/*
 * Prepares, without saving anything, a template for importing a new version of an existing
 * third-party library. The library is looked up by GUID first and then by exact title, inside a
 * read transaction that is unlocked before the version checks. If the requested version already
 * exists the request is refused; otherwise the response carries a clone of the library's last
 * version with only its version string replaced. Every failure is reported through the response
 * status, and only the duplicate-version error carries the numeric code 3123.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Used to prepare a new version to a library for import.
 */
public class APIPrepareLibraryVersionImportService extends
        AuthenticatedAdminWebService<APIPrepareLibraryVersionImportRequest, APIPrepareLibraryVersionImportResponse> {
    private static final long serialVersionUID = 9157381010326713173L;

    public APIPrepareLibraryVersionImportService() {
        super(APIPrepareLibraryVersionImportRequest.class);
    }

    @Override
    protected APIPrepareLibraryVersionImportResponse invokeAuthenticated(APIPrepareLibraryVersionImportRequest request)
            throws Exception {
        
        APIPrepareLibraryVersionImportResponse response = new APIPrepareLibraryVersionImportResponse();
        // The status starts as OK and is overwritten only on the failure paths.
        response.setStatus(Status.OK_STATUS);

        // An empty name or a missing version is rejected before any transaction is opened; a name
        // of only whitespace passes this check.
        if (request.getGuidOrName() == null || request.getGuidOrName().length()==0 || request.getVersion() == null) {
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Identifiers for the library to import must be supplied"));
            return response;
        }
        
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        ThirdPartyLibrary existingLibrary = null;
        try {
            // The input is first tried as a GUID. If that fails, the code scans every library
            // comparing titles with case-sensitive equals, and the first match wins when titles
            // repeat.
            existingLibrary = tx.getComposite(ThirdPartyLibrary.class, request.getGuidOrName());
            if (existingLibrary == null) {
                for (ThirdPartyLibrary library : tx.getAllComposites(ThirdPartyLibrary.class)) {
                    if (library.getTitle().equals(request.getGuidOrName())) {
                        existingLibrary = library;
                        break;
                    }
                }
            }
        } finally {
            // The library found here is still used after the unlock, so the version checks below
            // read the object already fetched.
            tx.unlock();
        }
        if (existingLibrary == null) {
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Third-party library matching ["+request.getGuidOrName()+"] could not be found"));
            return response;
        }
        
        // Versions are compared as plain strings with equals, so "1.0" and "1.0.0" count as
        // different versions.
        for (ThirdPartyLibraryVersion existingVersion : existingLibrary.getVersions()) {
            if (existingVersion.getVersion().equals(request.getVersion())) {
                IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, 3123, "Third-party library version matching ["+request.getGuidOrName()+" / " + request.getVersion() + "] already exists", null);
                response.setStatus(status);
                return response;
            }
        }
        
        // The template is whatever last() returns from the versions collection. For example, if
        // the last version is 2.1 and the request asks for 2.2, the response holds a clone of 2.1
        // relabelled 2.2.
        ThirdPartyLibraryVersion lastVersion = existingLibrary.getVersions().last();
        ThirdPartyLibraryVersion newVersion = lastVersion.clone();
        newVersion.setVersion(request.getVersion());
        response.setLibraryVersion(newVersion);
        
        return response;
    }

    @Override
    protected ClientAuthorization getAuthorization(APIPrepareLibraryVersionImportRequest request, AuthenticationKey key) {
        // This service requires only the general API-usage restriction.
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
    }
}
