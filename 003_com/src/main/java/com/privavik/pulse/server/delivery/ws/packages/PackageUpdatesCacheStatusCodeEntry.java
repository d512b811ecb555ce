/*
 * Caches a response that consists only of an HTTP error status plus headers. The status field
 * doubles as the availability flag. Once flushCache sets it to -1, writeResponse throws
 * CacheResponseNotAvailable instead of sending anything.
 */
package com.privavik.pulse.server.delivery.ws.packages;

import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache.CacheMode;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

import javax.servlet.http.HttpServletResponse;

public class PackageUpdatesCacheStatusCodeEntry extends PackageUpdatesCacheEntry {
	/**
	 * Status code to respond with. If -1, the request is not available any longer.
	 */
	private int statusCode;

	public PackageUpdatesCacheStatusCodeEntry(PackageUpdatesCacheKey aKey, int statusCode) {
		super(aKey);
		this.statusCode = statusCode;
		setCacheMode(CacheMode.IN_MEMORY);
	}

	public void writeResponse(String methodName, HttpServletResponse resp) throws IOException,
			CacheResponseNotAvailable {
		// Read the field once so the check and the sendError call see the same value, even if
		// flushCache runs between them.
		final int localStatusCode = this.statusCode;
		if (localStatusCode == -1) {
			throw new CacheResponseNotAvailable();
		}
		for (IHeaderProvider headerProvider : getHeaders()) {
			headerProvider.addHeaders(methodName, resp);
		}
		resp.sendError(localStatusCode);
	}

	@Override
	protected int getContentLength() {
		// No body is written, so dump reports a length of zero.
		return 0;
	}

	@Override
	protected void flushCache() {
		statusCode = -1;
	}

	@Override
	void dump(PrintWriter pw) {
		pw.println(getKey().toString() + " Weight: " + new DecimalFormat("#.##").format(getWeight()) + " Mode: "
				+ getCacheMode() + " Length: " + getContentLength() + " Status: " + statusCode);
	}
}
