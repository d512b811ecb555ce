package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;

import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The bean behind one portal page: the page makes it, calls initialize with its request and shows
 * what the getters give. A page whose initialize returns false has nothing to show (an unknown
 * package or group, or nothing visible to the user).
 */
public abstract class AbstractContext {

	public boolean initialize(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	/**
	 * Bytes as megabytes with one decimal, e.g. 1572864 gives "1.5".
	 */
	public static String convertToMB(long bytes) {
		return new DecimalFormat("0.0").format(bytes / (1024.0 * 1024.0));
	}

	/**
	 * A title as an address segment: each run of characters other than letters and digits becomes
	 * one "-", and none leads or trails ("Migrated Packages" gives "Migrated-Packages").
	 */
	public static String cleanTitle(String title) {
		if (title == null) {
			return "";
		}
		return title.replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
	}

	/**
	 * The portal page of a promoted package below the portal's base: "/p/<id>/<title>/", the title
	 * being its short title when it has one.
	 */
	public static String getPackageURL(AvailableInstallersDescription description) {
		String shortTitle = description.getShortTitle();
		String title = shortTitle != null && shortTitle.length() > 0 ? shortTitle : cleanTitle(description.getTitle());
		return "/p/" + description.getId() + "/" + title + "/";
	}

	/**
	 * The full address of a promoted package's portal page, or null for a package that is not
	 * promoted.
	 */
	public static String getPackageURL(String packageId) {
		AvailableInstallersDescription description = ModelCache.getInstance().getPromotedPackageByID(packageId);
		if (description == null) {
			return null;
		}
		return DeliveryURLService.getURLTo(WSType.PORTALEND, getPackageURL(description));
	}
}
