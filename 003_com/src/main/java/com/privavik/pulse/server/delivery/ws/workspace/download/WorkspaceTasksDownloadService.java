/*
 * Serves one file from a delivery package's versioned workspace content as a stream. The package
 * is found by GUID inside a model transaction, and "workspace/" plus the requested name is
 * resolved through its content provider. The transaction is unlocked before the file is opened. If
 * no file resolves, the path check fails or the file cannot be opened, the response carries CANCEL
 * status and no stream.
 */
package com.privavik.pulse.server.delivery.ws.workspace.download;

import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.cloud.WorkspaceTaskDownloadRequest;
import com.privavik.pulse.common.delivery.ws.cloud.WorkspaceTaskDownloadResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class WorkspaceTasksDownloadService
		extends
		AuthenticatedAdminWebService<WorkspaceTaskDownloadRequest, WorkspaceTaskDownloadResponse> {

	private static final long serialVersionUID = 643242241447235695L;

	public WorkspaceTasksDownloadService() {
		super(WorkspaceTaskDownloadRequest.class);
	}

	/**
	 * Only keys carrying the API-usage restriction for this request may download.
	 */
	@Override
	protected ClientAuthorization getAuthorization(
			WorkspaceTaskDownloadRequest request,
			AuthenticationKey authenticatedKey) {
		return authenticatedKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE,
						(DeliveryWebServiceRequest) request);
	}

	@Override
	protected WorkspaceTaskDownloadResponse invokeAuthenticated(
			WorkspaceTaskDownloadRequest request) throws Exception {
		String packageGuid = request.getPackageGuid();
		String relPath = request.getFileName();

		// The transaction is held only for the lookup and is unlocked in the finally block, so a
		// failing lookup still releases it.
		ModelTransaction transaction = new ModelTransaction();
		File file = null;
		boolean contained = false;
		try {
			IVersionedContentProvider contentProvider = transaction
					.getVersioned(DeliveryPackage.class, packageGuid)
					.getContentProvider();

			// the versioned contents map the committed files only (a promotion's come from the
			// versions they were committed in): the path itself stays within workspace
			file = contentProvider.getFileFor("workspace/" + relPath); //$NON-NLS-1$
			// This holds only when a file resolved and the path built from the request name begins
			// with the workspace segment; for example, "a/b.txt" gives "workspace/a/b.txt", which
			// passes.
			contained = file != null
					&& new Path("workspace").isPrefixOf(new Path("workspace/" + relPath)); //$NON-NLS-1$ //$NON-NLS-2$

		} finally {
			transaction.unlock();
		}

		// The response starts with OK status and the resolved file, which may be null. The status
		// is lowered below when no stream can be attached.
		WorkspaceTaskDownloadResponse response = new WorkspaceTaskDownloadResponse(
				file, Status.OK_STATUS);

		try {
			// A path that fails the check takes the same CANCEL path as a missing file.
			if (!contained)
				throw new FileNotFoundException(relPath);
			// The stream is handed to the response with the file's length and is not closed here.
			response.setStream(new FileInputStream(file), file.length());
		} catch (FileNotFoundException e) {
			response.setStatus(Status.CANCEL_STATUS);
		}

		return response;
	}

}
