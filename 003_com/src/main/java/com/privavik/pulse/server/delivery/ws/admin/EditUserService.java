/*
 * Handles an authenticated admin request to edit a user's name, password and system-administrator
 * role, returning the outcome as an IStatus in the response. updateUser works inside one model
 * transaction. It refuses to strip the role from the only registered admin. It edits the internal
 * user record and password file only when no external users extension is registered. It adds or
 * removes the admin entry unless the extension claims SYSTEM_ADMIN_MANAGEMENT. After a successful
 * edit it schedules a scan-and-publish of "system-config", and it publishes an AdminChangedEvent
 * when the admin list changed.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmin;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliverySystemAdmins;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUsers;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.event.AdminChangedEvent;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.extension.user.ExternalUserCapability;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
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

public class EditUserService extends
		AuthenticatedAdminWebService<EditUserRequest, EditUserResponse> {
	private static final int LAST_ADMIN_CODE = -2;

	private static final long serialVersionUID = -8162520195137002233L;

	/**
	 * Resolved against the data directory system property by getPasswordsFile; the file is a Java
	 * properties file mapping lower-cased user ids to password digests.
	 */
	private static final String PASSWORDS_PATH = "system-config/private/passwords";

	public EditUserService() {
		super(EditUserRequest.class);
	}

	@Override
	protected EditUserResponse invokeAuthenticated(EditUserRequest request)
			throws Exception {
		EditUserResponse response = new EditUserResponse();
		response.setStatus(updateUser(request.getID(), request.getName(),
				request.getPassword(), request.isSystemAdmin()));

		return response;
	}

	/**
	 * Reports every outcome as an IStatus instead of throwing; early error returns skip both the
	 * scan and the admin event.
	 */
	private IStatus updateUser(String id, String name, String password,
			boolean systemAdmin) {
		ModelTransaction transaction = ModelService.getInstance()
				.beginTransaction();
		boolean adminsChanged = false;
		try {
			// A null extension means users live in the internal model, which is the only case
			// where the name and password are edited below.
			DeliveryExternalUsersExtension extension = (DeliveryExternalUsersExtension) DeliveryServerExtensionRegistry
					.getInstance().getExtension(
							DeliveryExternalUsersExtension.class);

			// verify that we are not trying to remove the last administrator
			if (extension == null
					|| extension.getExternalUserCapabilities() == null
					|| !extension
							.getExternalUserCapabilities()
							.contains(
									ExternalUserCapability.SYSTEM_ADMIN_MANAGEMENT)) {
				// For example, with only admin "bob" registered, a request for "bob" with
				// systemAdmin false returns the LAST_ADMIN error before anything is written.
				DeliverySystemAdmins transactionAdmins = transaction
						.getImmutable(DeliverySystemAdmins.class, null);
				if (transactionAdmins.getAdmins().size() <= 1) {
					// at most one administrator is registered
					if (transactionAdmins.getAdminByID(id) != null
							&& !systemAdmin) {
						// this user is the only admin and would lose the
						// administrator role
						return new Status(
								IStatus.ERROR,
								Activator.PLUGIN_ID,
								EditUserResponse.EditUserError.LAST_ADMIN
										.code(),
								"You can not remove the system administrator role for this user; you must have at least one system administrator.",
								null);
					}
				}
			}

			if (extension == null) {
				DeliveryUsers transactionUsers = transaction
						.getImmutable(DeliveryUsers.class, null);
				DeliveryUser user = transactionUsers.getUserByID(id);
				if (user == null) {
					return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1,
							"User with id [" + id + "] does not exist", null);
				}

				if (password != null && password.length() > 0) {
					// changePassword writes the passwords file directly rather than through the
					// transaction; a non-OK result returns before the name is saved.
					IStatus passwordStatus = changePassword(id, password);
					// Identity comparison works because changePassword returns the
					// Status.OK_STATUS constant on success.
					if (passwordStatus != Status.OK_STATUS) {
						return passwordStatus;
					}
				}

				user.setName(name);

				transaction.saveImmutable(transactionUsers);
			}

			// Same condition as the guard above: the admin list is edited here only when the
			// extension does not claim SYSTEM_ADMIN_MANAGEMENT.
			if (extension == null
					|| extension.getExternalUserCapabilities() == null
					|| !extension
							.getExternalUserCapabilities()
							.contains(
									ExternalUserCapability.SYSTEM_ADMIN_MANAGEMENT)) {
				DeliverySystemAdmins transactionAdmins = transaction
						.getImmutable(DeliverySystemAdmins.class, null);
				DeliverySystemAdmin admin = transactionAdmins
						.getAdminByID(id);
				// A cleared flag removes the entry and a newly set flag adds one; when the flag
				// already matches, adminsChanged stays false though the admins are still saved.
				if (admin != null && !systemAdmin) {
					transactionAdmins.getAdmins().remove(admin);
					adminsChanged = true;
				}
				if (admin == null && systemAdmin) {
					admin = new DeliverySystemAdmin();
					admin.setId(id);
					admin.setAssignedOn(System.currentTimeMillis());
					transactionAdmins.getAdmins().add(admin);
					adminsChanged = true;
				}
				transaction.saveImmutable(transactionAdmins);
			}
		} catch (Exception e) {
			// Any exception, including one from a save, becomes an ERROR status with code -1 and
			// an empty message.
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1, "", e);
		} finally {
			// Unlocking in finally also releases the transaction on the early returns and on
			// exceptions.
			transaction.unlock();
		}

		// trigger a scan and publish job
		new ScanAndPublishJob(null, new String[] { "system-config" })
				.schedule();

		if (adminsChanged) {
			EventsService.getInstance().publish(new AdminChangedEvent());
		}

		return Status.OK_STATUS;
	}

	/**
	 * Returns OK without writing for a null id or empty password. Otherwise it rereads the whole
	 * file, sets the entry for the lower-cased id ("Alice" becomes "alice") to the hex MD5 of the
	 * password with a fixed suffix, and rewrites the file.
	 */
	private IStatus changePassword(String id, String password) {
		if (id == null || password == null || password.length() == 0) {
			return Status.OK_STATUS;
		}

		File passwordsFile = getPasswordsFile();
		Properties passwords = getPasswords(passwordsFile);
		// Null comes back only when reading an existing file failed.
		if (passwords == null) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1,
					"Unable to load passwords", null);
		}
		passwords.put(id.toLowerCase(), BinarySignatureService
				.calculateHexedMD5((password + "one1nst4ll").getBytes(StandardCharsets.UTF_8)));

		try {
			// If the data directory is unset the file is null, the stream constructor throws, and
			// the catch turns that into an error status.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(
					passwordsFile));
			try {
				passwords.store(out, null);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, -1, "", e);
		}

		return Status.OK_STATUS;
	}

	/**
	 * Gives an empty Properties when the file is null or absent, so the first stored password
	 * creates the file; an IOException is reported to DeliveryErrorService and yields null.
	 */
	private Properties getPasswords(File passwordsFile) {
		Properties passwords = new Properties();
		if (passwordsFile != null && passwordsFile.exists()) {
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(
						passwordsFile));
				try {
					passwords.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
						"Unable to load passwords", e,
						DeliveryErrorService.ErrorKind.IO);
				return null;
			}
		}

		return passwords;
	}

	/**
	 * Returns null, after logging a warning, when the data directory system property is not set.
	 */
	private File getPasswordsFile() {
		String baseDir = System
				.getProperty("com.privavik.pulse.server.delivery.data.dir");
		if (baseDir == null) {
			Logger.getLogger(getClass().getName())
					.log(Level.WARNING,
							"com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
			return null;
		}

		return new File(baseDir, PASSWORDS_PATH);
	}

	@Override
	protected ClientAuthorization getAuthorization(EditUserRequest request,
			AuthenticationKey key) {
		// Editing a user is authorized under the admin change-password restriction.
		return key
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_ADMIN_CHANGE_PASSWORD,
						request);
	}
}
