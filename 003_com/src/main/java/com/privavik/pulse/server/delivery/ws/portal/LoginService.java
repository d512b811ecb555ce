/*
 * Handles login form posts by asking the authentication service to validate the request. It writes
 * a plain-text result that tells the caller whether a user was resolved.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginService extends HttpServlet {
	
	private static final long serialVersionUID = 922449812686584161L;

	protected void doPost(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text");
		ResolvedUser user = AuthenticationService.getInstance().getOrValidateUserForWebRequest(req, resp);
		// The body text, not an error status, tells the caller whether validation succeeded.
		if (user != null) {
			resp.getWriter().write("success");
		} else {
			resp.getWriter().write("Invalid user or password provided");
		}
	}
}
