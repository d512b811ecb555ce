package com.privavik.pulse.server.delivery.ws.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves one file of the data directory per request: a subclass names it in getFileForRequest
 * (null when the request names none, which answers 404). GET sends the file, HEAD only its
 * headers; a request whose If-Modified-Since is not older than the file answers 304.
 */
public abstract class FileRetrieveServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected abstract File getFileForRequest(HttpServletRequest request);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File file = sendHeaders(request, response);
		if (file != null) {
			Files.copy(file.toPath(), response.getOutputStream());
		}
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		sendHeaders(request, response);
	}

	/**
	 * The file whose body is still to be sent, or null when the answer is complete.
	 */
	private File sendHeaders(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File file = getFileForRequest(request);
		if (file == null || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		long lastModified = file.lastModified() / 1000 * 1000;
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		response.setDateHeader("Last-Modified", lastModified);
		if (ifModifiedSince != -1 && lastModified <= ifModifiedSince) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return null;
		}
		String contentType = getServletContext().getMimeType(file.getName());
		response.setContentType(contentType != null ? contentType : "application/octet-stream");
		response.setContentLengthLong(file.length());
		return file;
	}
}
