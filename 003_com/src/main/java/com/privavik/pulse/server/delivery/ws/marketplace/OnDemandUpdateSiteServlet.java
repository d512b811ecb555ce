/*
 * Serves files of a promoted package's on-demand update site. The file name is the last segment of
 * the servlet path. The package is chosen from the model cache by the package.guid parameter, and
 * it resolves the file under its own version's site folder.
 */
package com.privavik.pulse.server.delivery.ws.marketplace;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class OnDemandUpdateSiteServlet extends FileRetrieveServlet {

	private static final long serialVersionUID = -591253277185069618L;
	
	private String getRequestedFile(HttpServletRequest request) {
		IPath path = new Path(request.getServletPath());
		return path.lastSegment();
	}

	@Override
	protected File getFileForRequest(HttpServletRequest request) {
		String fileName = getRequestedFile(request);
		String productID = request.getParameter("package.guid");
		AvailableInstallersDescription product = ModelCache.getInstance().getPromotedPackageByID(productID);
		if (product == null)
			return null;
		// For version "1.2" and file "content.jar" the relative path is "1.2/site/content.jar".
		return product.getContentProvider().getFileFor(product.getVersion() + "/site/" + fileName);
	}

}
