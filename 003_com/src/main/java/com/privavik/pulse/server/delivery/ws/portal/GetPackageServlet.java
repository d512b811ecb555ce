package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.ws.DeliveryJspServlet;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that fetches a file of a promoted package: "/<package id>/<artifact>" serves an
 * artifact that the package's current promotion lists in its promotion.xml (installers, the site
 * files "site/content.jar", "site/artifacts.jar", ...); "/<package id>_v<version>/<artifact>"
 * one of that promotion. Users who may not see the package are sent to the login page.
 */
public class GetPackageServlet extends FileRetrieveServlet {

	private static final long serialVersionUID = -2870213307460466455L;

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (isAuthorized(request, response)) {
			super.doHead(request, response);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (isAuthorized(request, response)) {
			super.doGet(request, response);
		}
	}

	/**
	 * A package that is not promoted is left to getFileForRequest (404); one the user may not see
	 * answers with the login page.
	 */
	private boolean isAuthorized(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File base = determineBasePromotionDir(request);
		AvailableInstallersDescription description = base == null ? null : ModelCache.getInstance().getPromotedPackageByID(base.getName());
		if (description == null) {
			return true;
		}
		ResolvedUser user = AuthenticationService.getInstance().getOrValidateUserForWebRequest(request, response);
		if (PortalHelper.getInstance().isAuthorizedForPackage(user, description)) {
			return true;
		}
		DeliveryLog.io().log(Level.INFO, "Request received for package " + description.getId() + " from a user not authorized for it");
		DeliveryJspServlet.sendHtmlRedirect(request, response, "/login/?destination=" + request.getRequestURI());
		return false;
	}

	/**
	 * The folder of the package named by the first path segment, or null.
	 */
	protected File determineBasePromotionDir(HttpServletRequest request) {
		String packageId = getPackageSegment(request);
		if (packageId == null) {
			return null;
		}
		File base = getBasePromotionDir(packageId);
		int versionIx = packageId.lastIndexOf("_v");
		if (base == null && versionIx > 0) {
			base = getBasePromotionDir(packageId.substring(0, versionIx));
		}
		return base;
	}

	private String getPackageSegment(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		if (pathInfo == null || pathInfo.length() < 2) {
			return null;
		}
		int slash = pathInfo.indexOf('/', 1);
		String segment = slash == -1 ? pathInfo.substring(1) : pathInfo.substring(1, slash);
		if (segment.length() == 0 || segment.contains("..")) {
			return null;
		}
		return segment;
	}

	/**
	 * <data dir>/artifacts/promoted-packages/<package id>, or null when the package has no
	 * promotions.
	 */
	protected static File getBasePromotionDir(String packageId) {
		File base = new File(ModelTransaction.getDataDirectory(), "artifacts/promoted-packages/" + packageId);
		return base.isDirectory() ? base : null;
	}

	/**
	 * The promotion's artifact named by the path after the package segment, or null when the
	 * promotion lists no such artifact.
	 */
	protected File getPromotedInstaller(HttpServletRequest request, PackagePromotion promotion, File promotionDir) {
		String pathInfo = request.getPathInfo();
		int slash = pathInfo.indexOf('/', 1);
		if (slash == -1) {
			return null;
		}
		String artifactFilename = pathInfo.substring(slash + 1);
		for (PackagePromotionArtifact artifact : promotion.getArtifacts()) {
			if (artifact.getFileName().equals(artifactFilename)) {
				return new File(promotionDir, artifactFilename);
			}
		}
		return null;
	}

	@Override
	protected File getFileForRequest(HttpServletRequest request) {
		File base = determineBasePromotionDir(request);
		if (base == null) {
			return null;
		}
		String version = null;
		String segment = getPackageSegment(request);
		if (segment != null && !segment.equals(base.getName())) {
			version = segment.substring(base.getName().length() + 2);
		} else {
			AvailableInstallersDescription description = ModelCache.getInstance().getPromotedPackageByID(base.getName());
			version = description == null ? null : description.getVersion();
		}
		if (version == null || version.contains("/")) {
			return null;
		}
		File promotionDir = new File(base, version);
		File promotionFile = new File(promotionDir, "promotion.xml");
		if (!promotionFile.isFile()) {
			return null;
		}
		try {
			PackagePromotion promotion = DeliveryMarshaller.getInstance().unmarshalFromFile(PackagePromotion.class, promotionFile, false);
			return getPromotedInstaller(request, promotion, promotionDir);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to load promotion from disk: " + promotionDir, e);
			return null;
		}
	}

	/**
	 * System properties that a package runtime sends come URL-encoded (UTF-8); each value is
	 * replaced by its decoded form. A value that does not decode stays as sent.
	 */
	public static void decodeSystemProperties(Map<String, String> systemProps) {
		for (Map.Entry<String, String> entry : systemProps.entrySet()) {
			try {
				entry.setValue(URLDecoder.decode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// keep the value as sent
			}
		}
	}
}
