/*
 * Admin-only endpoint that overwrites the four group-admin permission flags in the stored
 * system-wide settings with the flags from the request. Inside one model transaction it loads the
 * settings or creates default ones, maps each flag, and saves the result. It then clears the model
 * cache and schedules a scan-and-publish job for "system-config". Any exception is turned into an
 * ERROR status in the response instead of being thrown, and the transaction is unlocked on every
 * path.
 */
package com.privavik.pulse.server.delivery.ws.settings;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class SystemWideSettingsService extends AuthenticatedAdminWebService<SystemWideSettingsRequest,SystemWideSettingsResponse>  {

	/** generated serial version ID */
	private static final long serialVersionUID = 5284570801148522741L;

	/**
	 * Creates System Wide Settings service
	 */
	public SystemWideSettingsService() {
		super(SystemWideSettingsRequest.class);
	}

	@Override
	protected SystemWideSettingsResponse invokeAuthenticated(SystemWideSettingsRequest request) throws Exception {
		SystemWideSettingsResponse response = new SystemWideSettingsResponse();
		
		ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			SystemWideSettings systemSettings= getOrCreateServerSystemSettings(transaction);
			
			// Each flag is copied by presence: the stored flag becomes a new FlagValue when the
			// request has the flag, and null when it does not, so a flag missing from the request
			// clears a stored one.
			FlagValue importThirdPartyLibrarySetting = null;
			if (request.getSystemSettings().getGroupAdminPermisssions().hasImportThirdPartyLibrary()) {
				importThirdPartyLibrarySetting = new FlagValue();
			}			
			systemSettings.getGroupAdminPermisssions().setImportThirdPartyLibrary(importThirdPartyLibrarySetting);
			
			FlagValue createStandalonePackageSetting = null;
			if (request.getSystemSettings().getGroupAdminPermisssions().hasCreateStandalonePackage()) {
				createStandalonePackageSetting = new FlagValue();
			}			
			systemSettings.getGroupAdminPermisssions().setCreateStandalonePackage(createStandalonePackageSetting);
			
			FlagValue createSecondaryPackageSetting = null;
			if (request.getSystemSettings().getGroupAdminPermisssions().hasCreateSecondaryPackage()) {
				createSecondaryPackageSetting = new FlagValue();
			}			
			systemSettings.getGroupAdminPermisssions().setCreateSecondaryPackage(createSecondaryPackageSetting);
			
			FlagValue manageUserAssistanceSetting = null;
			if (request.getSystemSettings().getGroupAdminPermisssions().hasManageUserAssistance()) {
				manageUserAssistanceSetting = new FlagValue();
			}			
			systemSettings.getGroupAdminPermisssions().setManageUserAssistance(manageUserAssistanceSetting);
			
			// The settings are saved before the cache is cleared and the job is scheduled. If
			// anything up to here throws, the catch block skips both steps.
			transaction.saveImmutable(systemSettings);
			
			ModelCache.getInstance().clearCache();
			new ScanAndPublishJob(null, new String[] {"system-config"}).schedule();
			
			response.setStatus(Status.OK_STATUS);
		} catch (Exception e) {
			// The exception goes into the status with code -1 and an empty message. The early
			// return still passes through the finally block, so the transaction is unlocked.
			response.setStatus(new Status(IStatus.ERROR , Activator.PLUGIN_ID, -1, "", e)); //$NON-NLS-1$
			return response;
		} finally {
			// This runs on success and failure alike, so the lock taken by beginTransaction is
			// always released.
			transaction.unlock();
		}
		return response;
	}
	
	@Override
	protected ClientAuthorization getAuthorization(
			SystemWideSettingsRequest request, AuthenticationKey key) {
		// Only keys holding the AUTHORIZE_PUT_SETTINGS restriction for this request may change the
		// settings.
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PUT_SETTINGS,
				(DeliveryWebServiceRequest) request);
	}
	
	private SystemWideSettings
	getOrCreateServerSystemSettings(ModelTransaction transaction) throws Exception {
		// A null id fetches the single settings object.
		SystemWideSettings systemSettings = transaction.getImmutable(SystemWideSettings.class, null);
		// On first use, the defaults have all four flags present and the non-versioned path
		// "system-config", the same name the publish job is given. The caller overwrites all four
		// flags right away.
		if (systemSettings == null) {
			systemSettings = new SystemWideSettings();
			GroupAdminPermissions groupAdminPermissions = new GroupAdminPermissions();
			groupAdminPermissions.setImportThirdPartyLibrary(new FlagValue());
			groupAdminPermissions.setCreateStandalonePackage(new FlagValue());
			groupAdminPermissions.setCreateSecondaryPackage(new FlagValue());
			groupAdminPermissions.setManageUserAssistance(new FlagValue());
			systemSettings.setGroupAdminPermisssions(groupAdminPermissions);
			systemSettings.setNonVCPath(new Path("system-config"));
		}
		return systemSettings;
	}
	
	


}
