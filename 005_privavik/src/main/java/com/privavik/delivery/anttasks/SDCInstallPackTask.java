/*
 * Installs a pack on the delivery server and blocks until the server reports the outcome. execute
 * checks the login and general pack-install rights, validates the attributes and checks rights for
 * the given pack id. It then uploads the installer when it comes from the client and sends the
 * install request. While waiting, the task is registered as an event listener: installPack stores
 * a request id in listenFor, and received prints messages targeted at that id and stores the
 * status of the finished background task with that id in packInstallResult, which ends execute's
 * polling loop.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.IStatus;

public class SDCInstallPackTask extends Task implements DeliveryEventListener {

	private String id;
	private String versionInternal;
	private File installerFile;
	private String packBuildID;
	private String source;
	private boolean overwrite = false;
	private String listenFor;
	/**
	 * Volatile so that the value written in received is seen by the polling loop in execute; null
	 * means no finished result has arrived yet.
	 */
	private volatile IStatus packInstallResult;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersionInternal() {
		return versionInternal;
	}

	public void setVersionInternal(String versionInternal) {
		this.versionInternal = versionInternal;
	}

	public File getInstallerFile() {
		return installerFile;
	}

	public void setInstallerFile(File installerFile) {
		this.installerFile = installerFile;
	}

	public String getPackBuildID() {
		return packBuildID;
	}

	public void setPackBuildID(String packBuildID) {
		this.packBuildID = packBuildID;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	@Override
	public void execute() throws BuildException {

		try {

			if (!DeliveryWebServiceClient.getInstance().isAuthenticated()) {
				System.out.println();
				System.out
						.println("You must use the SDCLoginTask prior to using this task");
				System.out.println();
				throw new BuildException("Login is required");
			}

			if (!DeliveryWebServiceClient
					.getInstance()
					.hasAuthorizationFor(
							AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_INSTALL)) {
				System.out.println();
				System.out.println("You are not authorized to install packs");
				System.out.println();
				throw new BuildException("Not authorized to install packs");
			}

			validateArguments();

			if (!DeliveryWebServiceClient
					.getInstance()
					.hasAuthorizationFor(
							AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_PACK_INSTALL,
							id)) {
				System.out.println();
				System.out.println("You are not authorized to install "
						+ getIDVersion());
				System.out.println();
				throw new BuildException("Not authorized to install "
						+ getIDVersion());
			}

			System.out
					.println("Preparing to install " + getIDVersion() + "...");

			UploadedFileIdentifier uploadIdentifier = null;
			// Only a client-side installer is uploaded. With a pack build id the installer file is
			// null, so the short-circuit keeps a possibly null source from being dereferenced.
			if (installerFile != null && source.equals("client")) {
				System.out.println("Uploading pack contents for install...");
				DeliveryLog.io().setLevel(Level.WARNING);
				try {
					uploadIdentifier = FileUploadServiceClient.getInstance()
							.upload(installerFile,
									new UploadSysOutProgressMonitor());
				} catch (DeliveryException e) {
					e.printStackTrace();
					throw new BuildException(
							"Unable to complete upload of pack: "
									+ e.getMessage());
				} catch (IOException e) {
					throw new BuildException(
							"Network errors or other low-level failure occurred",
							e);
				} finally {
					DeliveryLog.io().setLevel(Level.INFO);
				}

			}

			System.out.println("Starting install of pack...");

			// The listener is added before the request is sent, so it is already in place for
			// events that follow at once, and it is removed in finally even when sending or
			// waiting fails.
			EventsService.getInstance().addListener(this);
			try {
				installPack(uploadIdentifier);
				System.out
						.println("Install of pack scheduled, monitoring progress...");
				// Polls every 100 ms, with no limit, until received stores a finished alert's
				// status.
				while (packInstallResult == null) {
					Thread.sleep(100);
				}

			} finally {
				EventsService.getInstance().removeListener(this);
			}

			// give user feedback
			if (packInstallResult.matches(IStatus.ERROR)) {
				System.out.println("Install of " + getIDVersion()
						+ " has failed:");
				System.out.println();
				dump(packInstallResult, 0);
				throw new BuildException("Install of " + getIDVersion()
						+ " has failed");
			} else {
				System.out.println("Install of " + getIDVersion()
						+ " has successfully completed.");
				System.out.println("");
			}
		} catch (BuildException be) {
			be.printStackTrace();
			throw be;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BuildException(
					"Low-level failure occurred attempting pack build", t);
		}

	}

	/**
	 * Without a pack build id, the task needs an id, an installer file, a source of client or
	 * server, an existing regular file when the source is client, and a name ending in .run in any
	 * letter case, e.g. Pack.RUN. With a pack build id, no installer file may be given, and id and
	 * source are not checked here.
	 */
	private void validateArguments() {
		if (isNullOrEmpty(packBuildID)) {
			if (isNullOrEmpty(id))
				throw new BuildException("An id must be provided");
			if (installerFile == null) {
				throw new BuildException(
						"Must provide either a pack build id or a pack installer URL or a pack installer file");
			}

			if (isNullOrEmpty(source)) {
				throw new BuildException(
						"Must specify the souce of the pack installer");
			}
			if (!"client".equals(source) && !"server".equals(source)) {
				throw new BuildException(
						"The source of the pack installer must be client or server");
			}
			if (("client".equals(source) && !installerFile.isFile())) {
				FileNotFoundException fnfe = new FileNotFoundException(
						installerFile.getPath());
				fnfe.fillInStackTrace();
				throw new BuildException(fnfe);
			}

			if (!installerFile.getName().toLowerCase().endsWith(".run")) {
				throw new BuildException(
						"The installer file should be a linux run installer");
			}

		} else if (installerFile != null) {
			throw new BuildException(
					"You must only specify one pack installer source");
		}
	}

	public boolean isNullOrEmpty(String st) {
		return (st == null || st.length() == 0);
	}

	/**
	 * Sends the request with up to five attempts: a failed status is dumped and thrown at once,
	 * and other exceptions retry after 2500 ms until the fifth failure. A pack build id takes
	 * precedence; otherwise a server installer is named by its path, and a client installer
	 * travels as the upload identifier.
	 */
	private void installPack(UploadedFileIdentifier uploadIdentifier) {
		APIInstallPackRequest request = new APIInstallPackRequest();
		request.setUploadedAt(uploadIdentifier);

		if (!isNullOrEmpty(packBuildID)) {
			request.setPackBuildID(packBuildID);
		} else if (source.equals("server")) {
			request.setInstallerFile(installerFile.getPath());
		}
		request.setPackID(id);
		request.setVersionInternal(versionInternal);
		request.setOverwrite(overwrite);
		// Made unique through the current time, e.g. id p, version 2 and millis 1234 give
		// p-2-1234. It is sent as the request id and matched in received against message targets
		// and background task ids.
		listenFor = id + "-" + versionInternal + "-"
				+ System.currentTimeMillis();
		request.setRequestID(listenFor);

		int loops = 5;

		while (true) {
			try {
				APIInstallPackResponse response = DeliveryWebServiceClient
						.getInstance().invoke(request);
				if (!response.getStatus().isOK()) {
					dump(response.getStatus(), 0);
					throw new BuildException(response.getStatus().getMessage());
				}
				break;
			} catch (BuildException e) {
				throw e;
			} catch (Exception e) {
				if (--loops == 0) {
					throw new BuildException(e);
				}
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * Prints the status tree to stderr, two spaces of indent per level, recursing into
	 * multi-status children.
	 */
	private void dump(IStatus status, int level) {
		for (int i = 0; i < level; i++) {
			System.err.print("  ");
		}
		System.err.println(status.getMessage());
		if (status.getException() != null) {
			for (int i = 0; i < level; i++) {
				System.err.print("  ");
			}
			status.getException().printStackTrace();
		}
		if (status.isMultiStatus() && status.getChildren() != null) {
			for (IStatus child : status.getChildren()) {
				dump(child, level + 1);
			}
		}
	}

	@Override
	public void received(DeliveryEvent event) {
		if (event instanceof TargetedMessageEvent) {
			final TargetedMessageEvent ev = (TargetedMessageEvent) event;
			// listenFor stays null until installPack sets it, so events that arrive earlier are
			// ignored.
			if (listenFor != null && listenFor.equals(ev.getTarget())) {
				System.out.println(ev.getMessage());
			}
		}

		if (event instanceof AlertEvent) {
			Alert alert = ((AlertEvent) event).getAlert();
			if (alert == null) {
				return;
			}
			if (alert.getIdentifier() instanceof BackgroundTaskIdentifier) {
				BackgroundTaskIdentifier backgroundTaskIdentifier = (BackgroundTaskIdentifier) alert
						.getIdentifier();
				// Only an alert that is no longer active sets the result; active alerts for the
				// same task leave the loop waiting.
				if (listenFor != null
						&& listenFor.equals(backgroundTaskIdentifier
								.getTaskId())
						&& !alert.isActive()) {
					packInstallResult = alert.getStatus();
				}
			}
		}

	}

	/**
	 * Builds the label used in messages: the id and internal version when both are set, else the
	 * pack build id, else Pack unknown.
	 */
	private String getIDVersion() {
		if (isNullOrEmpty(id) || isNullOrEmpty(versionInternal)) {
			if (!isNullOrEmpty(packBuildID))
				return "Pack " + packBuildID;
			else
				return "Pack unknown";
		} else
			return "Pack " + id + " version " + versionInternal;
	}
}
