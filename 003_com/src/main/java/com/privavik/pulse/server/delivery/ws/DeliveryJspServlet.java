package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse2.common.util.StreamServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

/**
 * Serves a bundle's web content folder below an alias: a subclass maps each request's path (and
 * may add request parameters) in mapPathInfo, and the entry found at that path in the folder is
 * sent. A path ending in "/" stands for its index.html. A null path, or one with no entry, answers
 * 404. The JSP pages of the portal need a JSP engine and are not served here.
 */
public class DeliveryJspServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Bundle bundle;
	private final String bundleResourcePath;
	private final String alias;

	public DeliveryJspServlet(Bundle bundle, String bundleResourcePath, String alias) {
		this.bundle = bundle;
		this.bundleResourcePath = bundleResourcePath;
		this.alias = alias;
	}

	/**
	 * The path to serve, or null when the request must look like a missing page. Parameters put
	 * in the map go to the page along with the request's own.
	 */
	public String mapPathInfo(HttpServletRequest req, Map<String, String[]> parameterMap) {
		return setupHttpRequest(req);
	}

	/**
	 * The request's path below the alias ("/" when it names the alias itself).
	 */
	protected String setupHttpRequest(HttpServletRequest req) {
		String pathInfo = req.getPathInfo();
		if (pathInfo == null) {
			pathInfo = req.getServletPath();
		}
		if (alias.length() > 0 && pathInfo.startsWith(alias)) {
			pathInfo = pathInfo.substring(alias.length());
		}
		return pathInfo.length() == 0 ? "/" : pathInfo;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>(req.getParameterMap());
		String pathInfo = mapPathInfo(req, parameterMap);
		if (pathInfo != null && pathInfo.endsWith("/")) {
			pathInfo = pathInfo + "index.html";
		}
		URL entry = pathInfo == null ? null : bundle.getEntry(bundleResourcePath + pathInfo);
		if (entry == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		URLConnection connection = entry.openConnection();
		String contentType = getServletContext().getMimeType(pathInfo);
		if (contentType != null) {
			resp.setContentType(contentType);
		}
		InputStream in = connection.getInputStream();
		try {
			StreamServices.copy(in, resp.getOutputStream());
		} finally {
			in.close();
		}
	}

	/**
	 * Sends a page that takes the browser on to the URL (given as the browser should follow it,
	 * e.g. "/login/?destination=/p/1/x/"), so that the address stays the one the user sees behind a
	 * reverse proxy.
	 */
	public static void sendHtmlRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
		String escaped = url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.print("<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + escaped + "\"></head>"
				+ "<body><a href=\"" + escaped + "\">" + escaped + "</a></body></html>");
		writer.flush();
	}
}
