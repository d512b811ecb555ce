/*
 * Resolves an HTTP request path to a file under the installer site directory in the configured
 * data dir. It returns null when the path is empty, the property is unset, the path leaves that
 * directory, or the target is not an existing regular file.
 */
package com.privavik.pulse.server.delivery.ws.installer;

import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InstallerSiteServlet extends FileRetrieveServlet {

	private static final long serialVersionUID = -6534147540670717168L;

	@Override
	protected File getFileForRequest(HttpServletRequest httpRequest) {
		String pathInfo = httpRequest.getPathInfo();
		// A bare "/" is rejected along with null, so the site root itself is never served.
		if (pathInfo == null || pathInfo.length() < 2)
			return null;

		String dataDir = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
		if (dataDir == null) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "com.privavik.pulse.server.delivery.data.dir must be " + //$NON-NLS-1$
					"correctly configured.");  //$NON-NLS-1$
			return null;
		}
		File installerSiteRoot = new File(new File(dataDir, "core/sites/installer"), pathInfo); //$NON-NLS-1$
		
		// only serve files located inside the installer site directory
		try {
			// Canonical paths resolve ".." and links. Appending the separator also rejects the
			// root directory itself and siblings sharing its prefix, such as an "installer2"
			// directory. For example, "/../x" resolves outside the root and is refused.
			if (!installerSiteRoot.getCanonicalPath().startsWith(
					new File(dataDir, "core/sites/installer").getCanonicalPath() + File.separator)) //$NON-NLS-1$
				return null;
		} catch (IOException e) {
			// If canonicalization fails, the request is refused rather than served unchecked.
			return null;
		}
		
		if (!installerSiteRoot.exists() || !installerSiteRoot.isFile())
			return null;
		
		return installerSiteRoot;
	}
}
