/*
 * Lets a provider set HTTP headers on a servlet response.
 */
package com.privavik.pulse.server.delivery.ws.packages;

import javax.servlet.http.HttpServletResponse;

public interface IHeaderProvider {
	public void addHeaders(String packageId, HttpServletResponse response);
}
