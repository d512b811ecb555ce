/*
 * Serves the file a signing client downloads for a running work item, found from the last segment
 * of the request path. A path ending in "signingjar" asks for the work's sign JAR instead of its
 * source file, and the work ID is then taken from the segment before it. It returns null when the
 * path is missing, when no running work matches, or when the source file does not exist.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class InstallerSigningServiceFileServlet extends FileRetrieveServlet {

	private static final long serialVersionUID = -3288109753898970674L;

	@Override
	protected File getFileForRequest(HttpServletRequest req) {

		String path = req.getPathInfo();

		if (path == null) {
			DeliveryLog.io().log(Level.SEVERE, "Invalid request for sign work file");
			return null;
		}

		String workID = path.substring(path.lastIndexOf("/") + 1, path.length());
		
		boolean requestSignJar = false;
		if ("signingjar".equals(workID)) {
			requestSignJar = true;
	
			// Example: "/42/signingjar" is cut to "/42" and yields work ID "42"; a plain "/42"
			// already yields "42" above.
			path = path.substring(path.indexOf("/"),path.lastIndexOf("/"));
			workID = path.substring(path.lastIndexOf("/") + 1, path.length());
		}
		
		if (workID == null) {
			DeliveryLog.io().log(Level.WARNING, "Invalid work id");
			return null;
		}

		ISigningWork work = SigningQueueService.getInstance().getCurrentlyRunning(workID);
		
		if (work == null || work.getSourceFile() == null) {
			DeliveryLog.io().log(Level.INFO, MessageFormat.format("Work is not found for path {0}", path));
		} else {
			if (requestSignJar) {
				DeliveryLog.io().log(Level.INFO, MessageFormat.format("Download source file {0} for work {1}", work.getSignJarFile().getAbsolutePath(), work.getId()));
			} else {
				DeliveryLog.io().log(Level.INFO, MessageFormat.format("Download source file {0} for work {1}", work.getSourceFile().getAbsolutePath(), work.getId()));
			}
		}
		
		// Existence is checked on the source file even when the sign JAR is requested.
		boolean fileExist = work != null && work.getSourceFile() != null && work.getSourceFile().exists();
		
		if (!requestSignJar && work != null && fileExist) {
			
			return work.getSourceFile();
			
		} else if (requestSignJar && work != null && fileExist) {
			return work.getSignJarFile();
		}
		
		return null;
	}

}
