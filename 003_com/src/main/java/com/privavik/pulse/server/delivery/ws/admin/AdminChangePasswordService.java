/*
 * Admin web service that sets a user's password in a properties file under the delivery data
 * directory. It loads the whole file (empty when the file is missing), maps the lowercased
 * username to a hex MD5 of the password plus a fixed suffix, and rewrites the file. A null
 * username or a null or empty password returns OK without touching the file. Load and write
 * failures return ERROR statuses.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordRequest;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AdminChangePasswordService
		extends
		AuthenticatedAdminWebService<AdminChangePasswordRequest, AdminChangePasswordResponse> {

	private static final long serialVersionUID = -1642922971364762278L;

	private static final String PASSWORDS_PATH = "system-config/private/passwords";

	public AdminChangePasswordService() {
		super(AdminChangePasswordRequest.class);
	}

	@Override
	protected AdminChangePasswordResponse invokeAuthenticated(
			AdminChangePasswordRequest request) throws Exception {
		AdminChangePasswordResponse response = new AdminChangePasswordResponse();
		response.setStatus(changePassword(request.getUsername(),
				request.getPassword()));
		return response;
	}

	private IStatus changePassword(String username, String password) {
		// A null username, or a null or empty password, is treated as a successful no-op rather
		// than an error.
		if (username == null || password == null || password.length() == 0)
			return Status.OK_STATUS;
		// This is null when the data directory property is unset; getPasswords then returns an
		// empty set, and opening the output stream below throws, which the catch turns into an
		// ERROR status.
		File passwordsFile = getPasswordsFile();
		Properties props = getPasswords(passwordsFile);
		if (props == null)
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1,
					"Unable to load passwords", null);
		// Usernames are lowercased, so "Admin" and "admin" map to the same entry; storing a new
		// value replaces any previous hash for that user.
		props.put(username.toLowerCase(), BinarySignatureService
				.calculateHexedMD5((password + "one1nst4ll").getBytes(StandardCharsets.UTF_8)));
		try {
			// The whole file is rewritten from the in-memory properties, so the other users'
			// entries survive only because they were loaded first.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(
					passwordsFile));
			try {
				props.store(out,null);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1, "", e);
		}
		return Status.OK_STATUS;
	}

	private Properties getPasswords(File passwordsFile) {
		Properties props = new Properties();
		// A missing file yields an empty Properties, so the first password saved creates the file;
		// only a read failure returns null.
		if(passwordsFile==null || !passwordsFile.exists())
			return props;
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(
					passwordsFile));
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Read failures are reported to the delivery error service as IO errors before null
			// tells the caller to stop.
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
					"Unable to load passwords", e,
					DeliveryErrorService.ErrorKind.IO);
			return null;
		}
		return props;
	}

	private File getPasswordsFile() {
		// The passwords file lives at a fixed relative path under this configured directory.
		String basePath = System
				.getProperty("com.privavik.pulse.server.delivery.data.dir");
		if (basePath == null) {
			Logger.getLogger(getClass().getName()).log(
					Level.WARNING,
					"com.privavik.pulse.server.delivery.data.dir"
							+ " must be correctly configured.");
			return null;
		}
		return new File(basePath, PASSWORDS_PATH);
	}

	@Override
	protected ClientAuthorization getAuthorization(
			AdminChangePasswordRequest request, AuthenticationKey key) {
		// The caller must hold the admin change-password restriction, checked against this
		// request.
		return key
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_CHANGE_PASSWORD,
						request);
	}

}
