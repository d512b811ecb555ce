/*
 * Serves the activation file of the latest-expiring license for the requested product id as a
 * response stream to authenticated admin callers. The caller's key must carry the build-time
 * license retrieval restriction. When the skip property is "true", an empty response is returned.
 */
package com.privavik.pulse.server.delivery.myeclipse.ws.license;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.myeclipse.ws.MyEclipseLicenseRequest;
import com.privavik.pulse.common.delivery.myeclipse.ws.MyEclipseLicenseResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.server.delivery.license.DescendingLicenseExpirationComparator;
import com.privavik.pulse.server.delivery.license.LicenseExtraFiles;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;

import java.io.ByteArrayInputStream;
import java.util.SortedSet;
import java.util.TreeSet;

public class MyEclipseSecureActivationFileService
		extends
		AuthenticatedAdminWebService<MyEclipseLicenseRequest, MyEclipseLicenseResponse> {

	private static final long serialVersionUID = 9156946396873669700L;

	public MyEclipseSecureActivationFileService() {
		super(MyEclipseLicenseRequest.class);
	}

	@Override
	protected MyEclipseLicenseResponse invokeAuthenticated(
			MyEclipseLicenseRequest request) throws Exception {
		if ("true".equals(System
				.getProperty("sdc.skip.myeclipse.license.inclusion"))) {
			return new MyEclipseLicenseResponse();
		}
		String mePackProperty = request.getProductId();
		SortedSet<License> sorted = new TreeSet<License>(
				new DescendingLicenseExpirationComparator());
		sorted.addAll(LicensesServices.getInstance().getFilteredLicenses(
				"myeclipse.product.id",
				mePackProperty));
		// Requires at least one matching license: on an empty set, first() throws
		// NoSuchElementException, which propagates out of invokeAuthenticated.
		byte[] activationFile = sorted.first()
				.getDecorator(LicenseExtraFiles.class,null)
				.getExtraFile("myeclipse.secure.activation");
		MyEclipseLicenseResponse response = new MyEclipseLicenseResponse();
		response.setStream(new ByteArrayInputStream(activationFile),
				activationFile.length);
		return response;
	}

	/**
	 * Delegates the decision to the key, passing the request for the key's restriction check.
	 */
	@Override
	protected ClientAuthorization getAuthorization(
			MyEclipseLicenseRequest request, AuthenticationKey key) {
		return key
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_LICENSE_BUILD_TIME_RETRIEVAL,
						request);
	}

}
