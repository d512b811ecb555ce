/*
 * Rewrites portal URL paths into internal page paths and passes the address parts on as request
 * parameters. First, a configured web-address mapping may rewrite the path and add parameters.
 * Then a chain of prefix checks handles `/p/` package, update-site, `/s/` snapshot, `/g/` group,
 * admin download, admin SMS and `/migrated` addresses in order. Each check sees the path as left
 * by the earlier ones. Returning null makes the request look like a non-existing path, which is
 * done for packages whose delegation policy restricts primary installs.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryJspServlet;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HomeServlet extends DeliveryJspServlet {
	
	private static final long serialVersionUID = -5387800300447429139L;
	
	public HomeServlet() {
		super(Activator.getBundle(), "webcontent", "");
	}

	@Override
	public String mapPathInfo(HttpServletRequest req,
			Map<String, String[]> parameterMap) {
		String pathInfo = setupHttpRequest(req);

		// The mapping is consulted before the prefix checks, so it can change which rewrite below
		// applies.
		ModelCache.WebMapping mapping = ModelCache.getInstance()
				.getWebAddressMapping(pathInfo);
		if (mapping != null) {
			pathInfo = mapping.mapPathInfo(pathInfo);
			mapping.addParameters(parameterMap);
		}
		
		if (pathInfo != null && pathInfo.startsWith("/p/") && !isUpdateSiteRequest(pathInfo)) {
			// Example: `/p/abc/title/` gives `ix2` 6 and `ix3` 12 with nothing after, so
			// `packageId` is abc, `uri` is title, and the path becomes the portal target plus "/".
			int ix = -1, ix2 = -1, ix3 = -1;
			boolean fileSpecified = false;
			ix2 = pathInfo.indexOf('/', 3);
			if (ix2 != -1) {
				ix3 = pathInfo.indexOf('/', ix2 + 1);
				if (ix3 != -1) {
					fileSpecified = pathInfo.substring(ix3 + 1).length() > 0;
					ix = pathInfo.indexOf('/', ix3 + 1);
				}
			}
			// Example: `/p/abc/title/setup.exe` names a file but has no slash after it, so `ix` is
			// -1 and the path falls back to `/package`.
			if (ix3 == -1 || (fileSpecified && ix == -1)) {
				// incomplete address
				pathInfo = "/package";
			} else {
				String packageId = pathInfo.substring(3, ix2);
				String uri = pathInfo.substring(ix2 + 1, ix3);
				
				// get the package and its policy to be sure if this is public
				DeliveryPackage pkg = ModelCache.getInstance()
						.getPackageByID(packageId);
				DelegationPolicy policy = ModelCache.getInstance()
						.getDelegationPoliciyFor(pkg);
				// A primary package whose policy forbids primary installs is hidden by answering
				// as if the path did not exist.
				if (policy != null && !pkg.isSecondaryPackage() && !policy.hasInstallPrimaryPackage()) {
					// restricted flow, simulate non-existing path
					return null;
				}
					
				String info = ModelCache.getInstance().getPortalTargetForPackage(packageId);
				// Example: `/p/abc/title/setup.exe/index` gives `package.to.download` setup.exe
				// and a path of the portal target plus `/index`.
				if (fileSpecified) {
					// file to be downloaded
					String pathToDownload = pathInfo.substring(ix3 + 1, ix);
					parameterMap.put("package.to.download",
							new String[] { pathToDownload });
					pathInfo = info + "/" + pathInfo.substring(ix + 1);
				} else {
					pathInfo = info + "/" + pathInfo.substring(ix3 + 1);
				}
				
				parameterMap.put("package.guid", new String[] { packageId });
				parameterMap.put("package.uri.title", new String[] { uri });
			}
		} else if (pathInfo != null && pathInfo.startsWith("/p/") && isUpdateSiteRequest(pathInfo)) {
			// Update-site file requests are redirected into the on-demand download site, keeping
			// only the last path segment, for example `/content.jar`.
			String packageId = pathInfo.substring(3, pathInfo.indexOf('/', 3));
			parameterMap.put("package.guid", new String[] { packageId });
			
			String siteURI = DeliveryURLService.getURLTo(WSType.DLSITE, "ondemand");
			pathInfo = "/" + siteURI + pathInfo.substring(pathInfo.lastIndexOf("/"));
		}

		// Snapshot addresses use the same guid/version/file layout as package addresses but always
		// map under `/snapshot`.
		if (pathInfo != null && pathInfo.startsWith("/s/")) {
			int ix = -1, ix2 = -1, ix3 = -1;
			boolean fileSpecified = false;
			ix2 = pathInfo.indexOf('/', 3);
			if (ix2 != -1) {
				ix3 = pathInfo.indexOf('/', ix2 + 1);
				if (ix3 != -1) {
					fileSpecified = pathInfo.substring(ix3 + 1).length() > 0;
					ix = pathInfo.indexOf('/', ix3 + 1);
				}
			}
			if (ix3 == -1 || (fileSpecified && ix == -1)) {
				// incomplete address
				pathInfo = "/snapshot";
			} else {
				String snapshotGuidString = pathInfo.substring(3, ix2);
				String snapshotVersionString = pathInfo.substring(ix2 + 1, ix3);

				if (fileSpecified) {
					// file to be downloaded
					String pathToDownload = pathInfo.substring(ix3 + 1, ix);
					parameterMap.put("package.to.download",
							new String[] { pathToDownload });
					pathInfo = "/snapshot/" + pathInfo.substring(ix + 1);
				} else {
					pathInfo = "/snapshot/" + pathInfo.substring(ix3 + 1);
				}
				
				parameterMap.put("snapshot.guid", new String[] { snapshotGuidString });
				parameterMap.put("snapshot.version", new String[] { snapshotVersionString });
			}
		}

		if (pathInfo != null && pathInfo.startsWith("/g/")) {
			int ix2 = pathInfo.indexOf('/', 3);
			// Example: `/g/42/title/x` sets `group.id` 42 and `group.uri.title` title and rewrites
			// to `/group/x`; without a third slash it becomes `/group`.
			int ix3 = ix2 == -1 ? -1 : pathInfo.indexOf('/', ix2 + 1);
			if (ix3 != -1) {
				String groupIdString = pathInfo.substring(3, ix2);
				String uri = pathInfo.substring(ix2 + 1, ix3);
				pathInfo = "/group/" + pathInfo.substring(ix3 + 1);
				parameterMap
						.put("group.id", new String[] { groupIdString });
				parameterMap.put("group.uri.title", new String[] { uri });
			} else {
				// incomplete address
				pathInfo = "/group";
			}
		}

		if (pathInfo != null && pathInfo.startsWith("/admin/download/")) {
			// 16 is the length of `/admin/download/`, so the rest of the path is the item to
			// download.
			String pathToDownload = pathInfo.substring(16);
			pathInfo = "/admin/";
			parameterMap
					.put("console.to.download", new String[] { pathToDownload });
		}

		if (pathInfo != null && pathInfo.startsWith("/admin/sms/")) {
			String archiveid;
			// 11 is the length of `/admin/sms/`; the archive id ends at the next slash or at the
			// end of the path.
			int slashIx = pathInfo.indexOf('/', 11);
			if (slashIx != -1) {
				archiveid = pathInfo.substring(11, slashIx);
			} else {
				archiveid = pathInfo.substring(11);
			}
			String portal = ModelCache.getInstance().getPortalTargetForPackage(
					archiveid);
			// Drops the first character of the package's portal target to form the SMS kind, and a
			// trailing slash on the request is kept.
			String sms = portal.substring(1);
			if (pathInfo.endsWith("/")) {
				pathInfo = "/admin/sms/" + sms + "/";
			} else {
				pathInfo = "/admin/sms/" + sms;
			}

			parameterMap.put("sms.kind", new String[] { sms });
			parameterMap.put("package.guid", new String[] { archiveid });
		}

		// migrated packages
		if (pathInfo != null
				&& pathInfo.startsWith("/")
				&& (pathInfo.startsWith("/migrated/") || pathInfo.equals("/migrated"))) {
			// `/migrated/...` becomes a group page path and bare `/migrated` becomes `/group`,
			// both pointing at the "migrated" pseudo group.
			if (pathInfo.startsWith("/migrated/")) {
				pathInfo = "/group/"
						+ pathInfo.substring("/migrated/".length());
			} else {
				pathInfo = "/group";
			}
			
			parameterMap.put("group.id", new String[] {"migrated"});
			parameterMap.put("group.uri.title", new String[] {AbstractContext.cleanTitle(
					"Migrated Packages")});
		}

		// check for restrictions on delegation policies
		if (pathInfo != null && mapping != null) {
			// This second policy check runs only when a web-address mapping matched and the path
			// is exactly `/package/`, taking the package from the mapping's parameters.
			if ("/package/".equals(pathInfo)) {
				String[] packages = parameterMap
						.get("package.guid");
				if (packages != null && packages.length > 0) {
					DelegationPolicy policy = ModelCache.getInstance()
							.getDelegationPoliciyFor(
									ModelCache.getInstance().getPackageByID(
											packages[0]));
					DeliveryPackage pkg = ModelCache.getInstance()
							.getPackageByID(packages[0]);
					if (pkg != null && !pkg.isSecondaryPackage() && policy != null && !policy.hasInstallPrimaryPackage()) {
						// restricted flow, simulate non-existing path
						return null;
					}
				}
			}
		}

		return pathInfo;
	}
	
	private boolean isUpdateSiteRequest(String pathInfo) {
		// Requests ending in these update-site metadata names take the download-site redirect
		// instead of the package page parse.
		if (pathInfo.endsWith("p2.index") || pathInfo.endsWith("content.jar") || pathInfo.endsWith("artifacts.jar")) {
			return true;
		}
		
		return false;
	}

}
