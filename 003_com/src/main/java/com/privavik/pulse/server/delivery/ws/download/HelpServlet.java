/*
 * Serves help pages from the data directory. The sdc.use.legacy.help system property chooses
 * between the learning-center tree and the legacy help tree. doGet redirects requests that have no
 * path info, and /help/ paths when legacy help is off. The base class then serves other requests
 * through getFileForRequest. Directories and the flag are read once, at class load.
 */
package com.privavik.pulse.server.delivery.ws.download;

import com.privavik.pulse.server.delivery.ws.DeliveryJspServlet;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpServlet extends FileRetrieveServlet {

    private static final long serialVersionUID = -2583826063655329134L;
    private static final File legacyWwwDirectory = new File(System
			.getProperty("com.privavik.pulse.server.delivery.data.dir"),
			"www/help");
    private static final Path legacyWwwDirectoryPath = legacyWwwDirectory.toPath().toAbsolutePath().normalize();
    private static final File wwwDirectory = new File(System
			.getProperty("com.privavik.pulse.server.delivery.data.dir"),
			"www/learning-center");
    private static final Path wwwDirectoryPath = wwwDirectory.toPath().toAbsolutePath().normalize();
    
    /**
     * Boolean.valueOf is true only for "true" in any case, so an unset property selects the
     * learning center.
     */
    private static final boolean useLegacyHelp = Boolean.valueOf(System
			.getProperty("sdc.use.legacy.help"));
    
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		if (request.getPathInfo() == null) {
			if (useLegacyHelp) {
				DeliveryJspServlet.sendHtmlRedirect(request, response, "/help/");
			} else {
				DeliveryJspServlet.sendHtmlRedirect(request, response, "/learning-center/");
			}
			return;
		} else if (!useLegacyHelp && request.getPathInfo().toLowerCase().startsWith("/help/")) {
			DeliveryJspServlet.sendHtmlRedirect(request, response, "/learning-center/");
			return;
		}
		
		super.doGet(request, response);
	}

	@Override
	protected File getFileForRequest(HttpServletRequest request) {
		String path = request.getPathInfo();

		if (path == null) {
			return null;
		}
		
		// A directory path such as "/guide/" becomes "/guide/index.html".
		if (path.endsWith("/")) {
			path += "index.html";
		}
		
		// Only serve files that stay inside the help directory once ".." segments are resolved
		File helpFile = new File(wwwDirectory, path);
		// When the learning-center file is missing or lies outside its root, the legacy tree is
		// tried, and only if legacy help is enabled.
		if (helpFile.isFile()) {
			if (helpFile.toPath().toAbsolutePath().normalize().startsWith(wwwDirectoryPath)) {
				return helpFile;
			}
		}
		
		if (useLegacyHelp) {
			helpFile = new File(legacyWwwDirectory, path);
			if (helpFile.isFile()) {
				if (helpFile.toPath().toAbsolutePath().normalize().startsWith(legacyWwwDirectoryPath)) {
					return helpFile;
				}
			}
		}
			
		// Null means neither tree holds a matching file.
		return null;
	}

}
