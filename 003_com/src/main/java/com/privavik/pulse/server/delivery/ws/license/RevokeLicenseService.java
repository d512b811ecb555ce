/*
 * Handles an authorized request to mark one machine as revoked for a license group. It loads the
 * revoked-licenses record and creates the group and machine entries if they are missing. It then
 * writes the whole record to file and recomputes the group's usage through LicenseUsageHelper.
 * Next it runs CheckLicensesUsage, schedules a metrics publish only if the usage changed, and
 * cleans revoked machines out of the metrics data.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.license.RevokedLicense;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenseMachine;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenses;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseResponse;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AbstractActionMetaAreaService;
import com.privavik.pulse.server.delivery.ws.metrics.MetricsDataCompactor;

import java.util.ArrayList;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RevokeLicenseService extends AbstractActionMetaAreaService<RevokeLicenseRequest, RevokeLicenseResponse> {

	private static final long serialVersionUID = -5666348062996439341L;

	private class Count {
		int count = 0;
	}

	public RevokeLicenseService() {
		super(RevokeLicenseRequest.class);
	}

	@Override
	protected RevokeLicenseResponse invokeAuthenticated(final RevokeLicenseRequest requestObject) throws Exception {
		String licenseGroup = requestObject.getLicenseGroup();
		RevokeLicenseResponse response = new RevokeLicenseResponse();
		
		RevokedLicenses revokedLicenses;
		try {
			revokedLicenses = LicensesServices.getInstance().getRevokedLicenses();
		} catch (DeliverySerializationException e) {
			// A read failure ends the request with an error status before anything is changed.
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to read revoked-licenses.xml", e));
			return response;
		}
		// A missing record is treated as an empty one and created in memory.
		if (revokedLicenses == null)
			revokedLicenses = new RevokedLicenses();
		
		if (!revokedLicenses.hasRevokedLicenses())
			revokedLicenses.setRevokedLicenses(new ArrayList<RevokedLicense>());
		RevokedLicense revokedLicenseUsage = null; 
		// Uses the first entry whose group matches; a new entry is added for an unknown group.
		for (RevokedLicense rlu : revokedLicenses.getRevokedLicenses())
			if (rlu.getLicenseGroup().equals(licenseGroup)) {
				revokedLicenseUsage = rlu;
				break;
			}
		if (revokedLicenseUsage == null) {
			revokedLicenseUsage = new RevokedLicense();
			revokedLicenseUsage.setLicenseGroup(licenseGroup);
			revokedLicenses.getRevokedLicenses().add(revokedLicenseUsage);
		}
		if (!revokedLicenseUsage.hasRevokedMachines())
			revokedLicenseUsage.setRevokedMachines(new TreeSet<RevokedLicenseMachine>());
		
		// Revoking a machine that is already listed adds no duplicate; it clears the reappeared
		// marker and refreshes the revocation time.
		int machineId = requestObject.getMachineId();
		RevokedLicenseMachine revokedMachine = revokedLicenseUsage.getRevokedMachine(machineId);
		if (revokedMachine == null) {
			revokedMachine = new RevokedLicenseMachine();
			revokedMachine.setMachineId(machineId);
			revokedMachine.setWhen(System.currentTimeMillis());
			revokedLicenseUsage.getRevokedMachines().add(revokedMachine);
		} else {
			revokedMachine.setReappeared(null);
			revokedMachine.setWhen(System.currentTimeMillis());
		}

		// The record is written before the recount, and an error while writing propagates out of
		// invokeAuthenticated.
		DeliveryMarshaller.getInstance().marshalToFile(revokedLicenses, LicensesServices.getRevokedMachinesFile());

		boolean updateLicenseUsage = LicenseUsageHelper.getInstance().updateLicenseUsage(licenseGroup);
		
		new CheckLicensesUsage().check();

		// The metrics publish job is scheduled only when the stored usage actually changed.
		if (updateLicenseUsage) {
			new ScanAndPublishJob(null, new String[] { "metrics" }
			).schedule();
		}
		
		MetricsDataCompactor.getDefault().cleanRevokedMachinesByEntityID();
		
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * Only keys authorized for license revocation may call this service.
	 */
	@Override
	protected ClientAuthorization getAuthorization(final RevokeLicenseRequest requestObject, AuthenticationKey key) {
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_LICENSE_REVOKE, requestObject);
	}

}
