package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Serves update-site files from third-party/<library>/<version>/site, or a pack's
 * packs/<pack>/v<version>/updatesite, under the data directory. Any malformed or out-of-bounds
 * request yields null.
 */
public class LibrarySiteServlet extends FileRetrieveServlet {

	private static final long serialVersionUID = -8045383073490370623L;

	@Override
	protected File getFileForRequest(HttpServletRequest request) {
        String value = request.getPathInfo();
        // Path info must look like "/lib/1.0/plugins/a.jar", giving library "lib", version "1.0"
        // and path "plugins/a.jar". "/lib/1.0/" fails because the path is empty.
        if (value == null || value.length() < 2) {
        	return null;
        }
        
        // the client must have directly provided the path information we need to serve content
        int index = value.indexOf('/', 1);
        if (index == -1) {
        	return null;
        }
        
        int index2 = value.indexOf('/', index+1);
        if (index2 == -1) {
        	return null;
        }
        
    	String library = value.substring(1, index);
    	String version = value.substring(index+1, index2);
    	String path = value.substring(index2+1);
    	if (path == null || path.length() == 0) {
    		return null;
    	}

    	// now create the actual path to use during serve up
    	String root = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
        if (root == null) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
            return null;
        }
        
        // A known pack id names the pack's update site (the layout ServerMirrorURIProvider hands
        // out and DiscoverRcpIDsServlet reads back); anything else a library's.
        File siteRoot = ModelCache.getInstance().getPacks().containsKey(library)
                ? new File(root, "packs/" + library + "/v" + version + "/updatesite")
                : new File(root, "third-party/" + library + "/" + version + "/site");
        // A library or version containing ".." can leave the data directory, so the site root is
        // checked first. The requested file is then checked against the site root.
        if (!isWithin(new File(root), siteRoot)) {
        	return null;
        }
        if (!siteRoot.exists()) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "library [" + library + "] version [" + version + "] does not have update site contents.");
        	return null;
        }
        
        File file = new File(siteRoot, path);
        if (!isWithin(siteRoot, file)) {
        	return null;
        }
        // Directories are never served, only existing regular files.
        if (!file.exists() || !file.isFile()) {
        	return null;
        } else {
        	return file;
        }
	}

	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside the base.
			return false;
		}
	}

}
