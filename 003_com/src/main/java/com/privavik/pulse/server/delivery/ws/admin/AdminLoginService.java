/*
 * Login service for the admin console. It first rejects clients at or below a legacy version,
 * where a missing version counts as legacy, unless a system property bypasses the check; such
 * clients get an out-of-date status and a console download URL. Otherwise it validates the
 * credentials and, on success, returns the user's admin flags, the groups they administer and a
 * signed authentication key. A failed login is logged as a warning.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse2.client.common.PulseBuild;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Version;

public class AdminLoginService extends
		DeliveryWebServiceServlet<AdminLoginRequest, AdminLoginResponse> {

	public static final Version LEGACY_CLIENTS_VERSION = new Version(
			"4.2.0.v201201262100");

	private static final long serialVersionUID = 6949131408213192408L;

	public AdminLoginService() {
		super(AdminLoginRequest.class);
	}

	@Override
	protected AdminLoginResponse invoke(AdminLoginRequest request)
			throws Exception {
		AdminLoginResponse response = new AdminLoginResponse();
		Version clientVersion = request.getClientVersion();
		if (clientVersion == null)
			clientVersion = LEGACY_CLIENTS_VERSION;
		// compareTo >= 0 means the client version is equal to or older than the legacy one; e.g.
		// 4.2.0.v201201262100 itself is rejected while 4.2.1 passes. Only the exact string "true"
		// enables the bypass.
		if (!"true".equals(System.getProperty("bypass.admin.version.enforcement")) &&
				LEGACY_CLIENTS_VERSION.compareTo(clientVersion)>=0) {
			String serverUrl = URIUtil.toUnencodedString(DeliveryServerURIsService.getInstance().getControlServerURI()) ;
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					AdminLoginResponse.AdminLoginError.OUT_OF_DATE.code(),
					"Admin Console is out of date", null));
			// The URL is built from the unencoded control server URI, with the admin=true query
			// appended.
			response.setConsoleDownloadURL(serverUrl + "/delivery/packages/?admin=true");
			return response;
		}
		AuthenticationService.AuthenticationResult result = AuthenticationService.getInstance()
				.validateCredentials(request.getUsername(),
						request.getPassword(), clientVersion);
		// The server version is set on both success and failure results, but not on out-of-date
		// responses, which return earlier.
		response.setServerVersion(getCurrentServerVersion());
		response.setStatus(result.getStatus());
		if (response.getStatus().isOK()) {
			ResolvedUser user = result.getUser();
			response.setSystemAdmin(user.isSystemAdmin());
			// A TreeSet sorts the group ids and drops duplicates.
			SortedSet<IDValue> adminOf = new TreeSet<IDValue>();
			for (String group : user.getAdminsOfGroups())
				adminOf.add(new IDValue(group));
			response.setAdminOfGroups(adminOf);
			// sign the key for the admin
			AuthenticationKey key = new AuthenticationKey();
			// The key holds the lowercased username and the login time, and it is signed before it
			// is returned.
			key.setUser(request.getUsername().toLowerCase());
			key.setLoggedInAt(System.currentTimeMillis());
			AuthenticationService.getInstance().sign(key);
			response.setAuthentication(key);
		} else {
			response.setSystemAdmin(false);
			DeliveryLog.io().log(
					Level.WARNING,
					"Failed login for " + request.getUsername() + ": "
							+ response.getStatus().getMessage(),
					response.getStatus().getException());
		}
		return response;
	}

	private Version getCurrentServerVersion() {
		// Converts the PulseBuild result to an OSGi Version through its string form, so that
		// string must parse as major.minor.micro.qualifier.
		return new Version(
				PulseBuild
						.getVersion(
								new String[] {
										"com.privavik.pulse.server.delivery.ws",
										"com.privavik.pulse.server.delivery" })
						.toString());
	}

}
