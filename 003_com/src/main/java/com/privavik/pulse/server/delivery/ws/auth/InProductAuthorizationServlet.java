/*
 * Answers an in-product authorization check with a status code only and no body. The POST body is
 * read as Java properties: username, password, version and guid. The checks run in a fixed order.
 * A system admin always passes. A PUBLIC package passes anyone. Otherwise an unresolved user gets
 * 401, an AUTHENTICIATED package passes any resolved user, RESTRICTED needs a shared member group
 * (else 401), and ADMINS_ONLY needs a shared admin group (else 403). Any other level passes. Any
 * exception also yields 401.
 */
package com.privavik.pulse.server.delivery.ws.auth;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.IOException;
import java.util.Properties;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

public class InProductAuthorizationServlet extends HttpServlet {

	private static final long serialVersionUID = -2173213501505979196L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Properties prop = new Properties();
		prop.load(req.getInputStream());
		// Only the presence of "package.version" is checked; the version passed to credential
		// validation is read from the separate "version" key.
		if (prop.getProperty("package.version") == null) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		try {
			// If the "version" value is malformed, Version.parseVersion throws an
			// IllegalArgumentException, which the catch turns into 401.
			ResolvedUser ru = AuthenticationService.getInstance()
					.validateCredentials(prop.getProperty("username"),
							prop.getProperty("password"),
							Version.parseVersion(prop.getProperty("version")))
					.getUser();
			// A system admin is approved before the package is looked up, so an admin passes even
			// when the guid does not resolve.
			if (ru != null && ru.isSystemAdmin()) {
				resp.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			BundledDeliveryPackage pkg = BundledDeliveryPackageUtil
					.getDeliveryPackage(prop.getProperty("guid"));
			// PUBLIC is tested before the null-user check, so even failed or missing credentials
			// are approved for a public package.
			if (pkg.getAuthenticationLevel() == BundledDeliveryAuthenticationLevel.PUBLIC) {
				resp.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			if (ru == null) {
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			// The package's group set is fetched once and shared by the RESTRICTED and ADMINS_ONLY
			// checks below.
			SortedSet<String> groups = ModelCache.getInstance().getGroupsFor(
					pkg);
			if (pkg.getAuthenticationLevel() == BundledDeliveryAuthenticationLevel.AUTHENTICIATED) {
				resp.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			if (pkg.getAuthenticationLevel() == BundledDeliveryAuthenticationLevel.RESTRICTED) {
				// Any single overlap is enough: a user who is a member of {a, b}, checked against
				// package groups {b, c}, gets 200 on b.
				for (String impliedGroup : ru.getMembersOfGroups()) {
					if (groups.contains(impliedGroup)) {
						resp.setStatus(HttpServletResponse.SC_OK);
						return;
					}
				}
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			if (pkg.getAuthenticationLevel() == BundledDeliveryAuthenticationLevel.ADMINS_ONLY) {
				for (String impliedGroup : ru.getAdminsOfGroups()) {
					if (groups.contains(impliedGroup)) {
						resp.setStatus(HttpServletResponse.SC_OK);
						return;
					}
				}
				// A resolved user who lacks admin rights in the package's groups gets 403 rather
				// than 401, which separates "not allowed" from "not authenticated".
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// This is reached by any authentication level not handled above.
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			DeliveryLog.io()
					.log(Level.WARNING, "Can not validate credentials", e);
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

}
