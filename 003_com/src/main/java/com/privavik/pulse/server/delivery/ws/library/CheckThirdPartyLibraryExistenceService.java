/*
 * Answers an admin web service request that names a third-party library by id and lists versions,
 * returning those stored versions of the library that equal a requested one. The
 * AuthenticatedAdminWebService base authenticates the caller, with getAuthorization requiring
 * API-usage authorization, before invokeAuthenticated runs. invokeAuthenticated opens a
 * ModelTransaction, loads the library, filters its versions through exist, and unlocks the
 * transaction in finally. Failures are reported as an ERROR status on the response rather than
 * thrown, so callers must check the status.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.library.export.CheckThirdPartyLibraryExistenceRequest;
import com.privavik.pulse.common.delivery.ws.library.export.CheckThirdPartyLibraryExistenceResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.HashSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class CheckThirdPartyLibraryExistenceService
		extends
		AuthenticatedAdminWebService<CheckThirdPartyLibraryExistenceRequest, CheckThirdPartyLibraryExistenceResponse> {

	private static final long serialVersionUID = -4523871995320294871L;

	public CheckThirdPartyLibraryExistenceService() {
		super(CheckThirdPartyLibraryExistenceRequest.class);
	}

	/**
	 * Exist private method that will be in charge of checking if the provided
	 * request contains the provided library.
	 * 
	 * @param request
	 *            containing the list of versions.
	 * @param version
	 *            to look for in the request.
	 * @return true if the library version exist inside the request object.
	 */
	private boolean exist(CheckThirdPartyLibraryExistenceRequest request,
			ThirdPartyLibraryVersion version) {
		// Linear scan, so checking n stored versions against m requested ones costs up to n×m
		// equals calls. An empty request list gives false, and a duplicate in the request changes
		// nothing because the first match returns.
		for (Version preVersion : request.getVersions()) {
			if (preVersion.equals(version.getVersion())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected ClientAuthorization getAuthorization(
			CheckThirdPartyLibraryExistenceRequest request, AuthenticationKey key) {

		// Leaves the decision to the key, checking the API-usage restriction against this request.
		return key.isAuthorized(
				AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE,
				(DeliveryWebServiceRequest) request);

	}

	@Override
	protected CheckThirdPartyLibraryExistenceResponse invokeAuthenticated(
			CheckThirdPartyLibraryExistenceRequest request) throws Exception {

		// The response starts as OK with an empty set, so a library with no matching versions
		// yields OK and an empty set rather than an error.
		CheckThirdPartyLibraryExistenceResponse response = new CheckThirdPartyLibraryExistenceResponse();
		response.setExistentVersions(new HashSet<ThirdPartyLibraryVersion>());
		response.setStatus(Status.OK_STATUS);

		// Created before the try so the finally block can unlock it on every path, including the
		// early exceptions thrown below.
		ModelTransaction tr = new ModelTransaction();
		try {
			// Checked before the lookup so a null id never reaches getComposite; the exception is
			// caught below and becomes an ERROR status rather than propagating.
			if (request.getId() == null || request.getVersions() == null) {
				throw new CheckThirdPartyLibraryException(
						"Null value received either in library id or version.");
			}

			ThirdPartyLibrary library = tr.getComposite(
					ThirdPartyLibrary.class, request.getId());

			// An unknown id is treated as a failure, not as an empty result.
			if (library == null) {
				throw new CheckThirdPartyLibraryException(
						"Third party library not found for id "
								+ request.getId());

			} else if (request.getVersions() == null) {
				throw new CheckThirdPartyLibraryException(
						"No versions found for third library id "
								+ request.getId());

			}

			// check each of the registered versions
			for (ThirdPartyLibraryVersion version : library.getVersions()) {
				// if the version exist, adds it to the list of existents.
				if (exist(request, version)) {
					// The stored version objects themselves are returned. For example, stored
					// 1.0.0 and 2.0.0 with requested 2.0.0 and 3.0.0 give a set holding only the
					// stored 2.0.0; requested versions that are not stored are simply absent.
					response.getExistentVersions().add(version);
				}

			}

			return response;

		} catch (Exception e) {
			// Logs the cause and replaces the OK status with an ERROR status carrying the
			// exception, so the caller sees the failure only through the status.
			DeliveryLog.io().log(Level.WARNING,
					"Cannot find requested library versions", e);
			response.setStatus(new Status(Status.ERROR,
					Activator.PLUGIN_ID,
					"Unexpected exception received while checking library existence.",
					e));
		} finally {
			tr.unlock();

		}
		return response;
	}

	/**
	 * Private checked exception that carries a message for validation failures into the catch
	 * block of invokeAuthenticated.
	 */
	private class CheckThirdPartyLibraryException extends Exception {

		public CheckThirdPartyLibraryException(String message) {
			super(message);
		}

	}

}
