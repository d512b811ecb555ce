/*
 * Maps a request path /product/targetVersion/fileName to a file under the product's base promotion
 * directory, chosen by comparing the version in the path with the bundled package version. The
 * folder is the current major.minor when the target is exactly one major behind, and otherwise a
 * relative path from JetbrainsPackageDiffHelper. A request naming the current version, a malformed
 * path or an unknown product gets null.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update.patch;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;

import java.io.File;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

public class JetBrainsPackagePatchesServlet extends FileRetrieveServlet {

    private static final long serialVersionUID = 2320523583912088454L;

    @Override
    protected File getFileForRequest(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null || pathInfo.length() < 2) {
            return null;
        }

        if (pathInfo.endsWith("/")) {
            pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
        }

        int firstIndex = pathInfo.indexOf('/', 1);
        // Everything between the first and the last slash becomes the version, so
        // "/ide/2.3.1/p.jar" gives target "2.3.1", while "/ide/a/b/p.jar" gives "a/b", which fails
        // to parse and returns null.
        if (firstIndex == -1 || firstIndex == pathInfo.lastIndexOf('/')) {
            return null;
        }

        String product = pathInfo.substring(1, firstIndex);
        String targetVersionStr = pathInfo.substring(firstIndex + 1, pathInfo.lastIndexOf("/"));
        Version targetVersion = null;
        try {
            targetVersion = Version.parseVersion(targetVersionStr);
        } catch (Exception e) {
            return null;
        }

        File basePromotionDir = JetbrainsPackageDiffHelper.getBasePromotionDir(product);
        if (basePromotionDir == null) {
            return null;
        }

        BundledDeliveryPackage deliveryPackage = BundledDeliveryPackageUtil.getDeliveryPackage(product);
        Version currentVersion = Version.parseVersion(deliveryPackage.getPackageVersion());
        if (currentVersion.compareTo(targetVersion) == 0) {
            // already the latest version
            return null;
        }

        String relativePath = null;
        // Only the major numbers are compared here: current 3.1.0 with target 2.5.0 gives "3.1",
        // while target 3.0.0 or 1.x goes to the helper.
        if (currentVersion.getMajor() - targetVersion.getMajor() == 1) {
            // one major behind - link to file in current subfolder
            relativePath = currentVersion.getMajor() + "." + currentVersion.getMinor();
        } else {
            relativePath = JetbrainsPackageDiffHelper.getPackagePatchesRelativePath(currentVersion, targetVersion);
        }
        // The last segment after trailing-slash removal, such as "p.jar", is looked up in the
        // chosen folder.
        String fileName = new Path(pathInfo).lastSegment();
        return new File(basePromotionDir, MessageFormat.format("{0}/{1}", relativePath, fileName));
    }
}
