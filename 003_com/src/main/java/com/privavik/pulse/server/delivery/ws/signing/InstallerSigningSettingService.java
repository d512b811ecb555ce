/*
 * Admin web service that sets or clears the Windows and OS X signing settings held in the server
 * runtime model. Each platform's action is applied on its own: set copies the request's settings,
 * clear stores null, and any other action leaves that platform alone. Only when at least one
 * setting changed is the runtime saved, the model cache cleared, a publish job scheduled for
 * system-config and the signing queue told to recheck its size. Errors are logged and returned as
 * an ERROR status in the response rather than thrown.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class InstallerSigningSettingService extends AuthenticatedAdminWebService<SigningSettingRequest, SigningSettingResponse> {

	private static final long serialVersionUID = -8397577356773574787L;

	public InstallerSigningSettingService() {
		super(SigningSettingRequest.class);
	}

	@Override
	protected ClientAuthorization getAuthorization(SigningSettingRequest req, AuthenticationKey authKey) {
		return authKey.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_CHANGE_PASSWORD, req);
	}

	@Override
	protected SigningSettingResponse invokeAuthenticated(SigningSettingRequest request) throws Exception {
		SigningSettingResponse rsp = new SigningSettingResponse();
		rsp.setStatus(Status.OK_STATUS);

		ModelTransaction t = new ModelTransaction();
		boolean needsSave = false;
		try {
			ServerRuntime system = getOrCreateServerRuntime(t);
			switch (request.getWindowsAction()) {
			case set:
				system.setWindowsSigning(request.getWindowsSigning());
				needsSave = true;
				break;
			case clear:
				system.setWindowsSigning(null);
				needsSave = true;
				break;
			default:
				break;
			}
			switch (request.getOSXAction()) {
			case set:
				system.setOSXSigning(request.getOSXSigning());
				needsSave = true;
				break;
			case clear:
				system.setOSXSigning(null);
				needsSave = true;
				break;
			default:
				break;
			}

			// Skipping this block when both actions change nothing avoids a write, a cache clear
			// and a republish.
			if (needsSave) {
				t.saveImmutable(system);
				ModelCache.getInstance().clearCache();
				new ScanAndPublishJob(null, new String[] {"system-config"}).schedule();
				SigningQueueService.getInstance().notifyQueueSizeIfNeeded();
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Unable to enable signing; low-level error processing request", e);
			Status status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to enable signing; low-level error processing request", e);
			rsp.setStatus(status);
		} finally {
			// Runs on success and on failure alike, so the transaction is unlocked even when
			// saving throws.
			t.unlock();
		}

		return rsp;
	}

	private ServerRuntime getOrCreateServerRuntime(ModelTransaction t) throws Exception {
		// A runtime created here is stored only if an action below sets needsSave; its non-VC path
		// uses the same "system-config" name passed to the publish job.
		ServerRuntime system = t.getImmutable(ServerRuntime.class, null);
		if (system == null) {
			system = new ServerRuntime();
			system.setNonVCPath(new Path("system-config"));
		}
		return system;
	}

}
