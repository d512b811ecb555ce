/*
 * Maps a request path of the form /product/targetVersion/path to a file in that product's patch
 * site under its base promotion directory. The folder is named after the newer of the target
 * version and the bundled package version. A malformed path, an unknown product, an unparsable
 * version or a file that resolves outside the patch site all give null.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update.patch;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.Version;

public class JetBrainsPackagePatchUpdateSite extends FileRetrieveServlet {

    private static final long serialVersionUID = -9193110410859247202L;

    @Override
    protected File getFileForRequest(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        // A trailing slash is dropped so that "/ide/2.3.1/a.jar/" parses like "/ide/2.3.1/a.jar".
        if (pathInfo == null || pathInfo.length() < 2) {
            return null;
        }

        if (pathInfo.endsWith("/")) {
            pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
        }

        // Two slashes after the leading one are required: "/ide/2.3.1/update.jar" gives product
        // "ide", target "2.3.1" and pathToFile "update.jar", which may itself contain more
        // slashes.
        int firstIndex = pathInfo.indexOf('/', 1);
        if (firstIndex == -1) {
            return null;
        }

        int secondIndex = pathInfo.indexOf('/', firstIndex + 1);
        if (secondIndex == -1) {
            return null;
        }

        String product = pathInfo.substring(1, firstIndex);
        String targetVersionStr = pathInfo.substring(firstIndex + 1, secondIndex);
        String pathToFile = pathInfo.substring(secondIndex + 1);

        File basePromotionDir = JetbrainsPackageDiffHelper.getBasePromotionDir(product);
        if (basePromotionDir == null)
            return null;

        Version targetVersion;
        try {
            targetVersion = Version.parseVersion(targetVersionStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
        BundledDeliveryPackage deliveryPackage = BundledDeliveryPackageUtil.getDeliveryPackage(product);
        Version currentVersion = null;
        if (deliveryPackage != null) {
            currentVersion = Version.parseVersion(deliveryPackage.getPackageVersion());
        }
        // Without a bundled package the target is used, and target 3.0.0 over bundled 2.4.0 also
        // picks 3.0.0.
        if (currentVersion == null) {
            currentVersion = targetVersion;
        } else if (targetVersion.compareTo(currentVersion) > 0) {
            currentVersion = targetVersion;
        }

        // Only major and minor name the folder, so 2.4.1 resolves to
        // basePromotionDir/2.4/patchsite/update.jar.
        String patchesFolder = currentVersion.getMajor() + "." + currentVersion.getMinor();
        File patchSiteDir = new File(basePromotionDir, MessageFormat.format("{0}/patchsite", patchesFolder));
        File file = new File(basePromotionDir, MessageFormat.format("{0}/patchsite/{1}", patchesFolder, pathToFile));
        // pathToFile comes straight from the request, so the resolved file must stay inside the
        // patch site directory.
        if (!isWithinDirectory(patchSiteDir, file)) {
            return null;
        }
        return file;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing; the added
     * separator keeps a sibling such as "patchsite2" from matching "patchsite", and an IOException
     * counts as outside.
     */
    private static boolean isWithinDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
