/*
 * HTTP GET endpoint that schedules a scan-and-publish job for the catalog named by the first path
 * segment. When that segment is "all" in any case, the job is built with no catalog names instead.
 * With query parameter w=true the request waits for the job and answers 200. Otherwise it answers
 * 202 at once, and a missing path gives 400. The nested job subclass treats a pending sequence
 * reset as a change, picks the sync event from it, and clears the delivery cache after an OK run.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import com.privavik.pulse.common.delivery.ws.event.DataFilesResetEvent;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.SequenceControlHelper;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.CleanDeliveryHubCache;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

public class ScheduleScanService extends HttpServlet {

	private static final long serialVersionUID = -8325211672734739226L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String pathInfo = req.getPathInfo();
		// The trimmed value is assigned back inside the condition, so a blank path is rejected and
		// the Path below is built from the trimmed text.
		if (pathInfo == null || (pathInfo = pathInfo.trim()).length() == 0) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		IPath path = new Path(pathInfo);
		// For "/sales/x" this is "sales"; for "/" the path has no segments, segment(0) is null,
		// and the request is rejected.
		String catalogName = path.segment(0);
		if (catalogName == null || catalogName.length() == 0) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		ScanAndPublishServiceJob job = null;
		if ("all".equalsIgnoreCase(catalogName)) {
			job = new ScanAndPublishServiceJob(null);
			job.schedule();
		} else {
			job = new ScanAndPublishServiceJob(null, catalogName);
			job.schedule();
		}

		if ("true".equalsIgnoreCase(req.getParameter("w"))) {
			// synchronous call
			try {
				// An interruption while waiting yields 500; the job itself stays scheduled.
				job.join();
				resp.setStatus(HttpServletResponse.SC_OK);
			} catch (InterruptedException e) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_ACCEPTED);
		}
	}

	private static class ScanAndPublishServiceJob extends ScanAndPublishJob {
		public ScanAndPublishServiceJob(String jobName, String... names) {
			super(jobName, true, names);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The delivery cache is cleaned only when the inherited scan and publish returned an
			// OK status.
			IStatus status = super.run(monitor);

			if (status.isOK()) {
				CleanDeliveryHubCache.cleanDeliveryCache();
			}

			return status;
		}

		@Override
		protected boolean foundChanges() {
			// A pending sequence reset counts as a change even when the inherited check finds
			// none.
			boolean foundChanges = SequenceControlHelper.getInstance()
					.needsReset();

			if (!foundChanges) {
				foundChanges = super.foundChanges();
			}

			return foundChanges;
		}

		@Override
		protected void sendSyncEvent(String catalog) {
			// The same reset check chooses a DataFilesResetEvent over a plain SyncEvent for the
			// catalog.
			if (SequenceControlHelper.getInstance().needsReset()) {
				EventsService.getInstance().publish(new DataFilesResetEvent(catalog));
			} else {
				EventsService.getInstance().publish(new SyncEvent(catalog));
			}
		}
	}
}
