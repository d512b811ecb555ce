/*
 * Computes the software differences between a bundled package's latest version and a given
 * software list, and resolves where promoted package artifacts sit on disk. buildDiff labels each
 * item as a removal, an addition or a version change, using binary search under one comparator.
 * Every path method starts from getBasePromotionDir. That method reads a data directory from a
 * system property and returns null when the property or the package's promotion directory is
 * missing. getPachFileName builds patch jar names from a component's build version, its product
 * code and a target suffix.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.JetBrainsTarget;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * Helper class to work with JetBrains package diffs
 * 
 */
public class JetbrainsPackageDiffHelper {

    /**
     * Build Diff
     */
    public static JetbrainsPackageVersionDiff buildDiff(
            BundledDeliveryPackage bdp,
            List<BundledDeliveryPackageVersionSoftware> sc,
            Comparator<BundledDeliveryPackageVersionSoftware> cmp) {
        // sc must already be sorted by cmp, because it is binary-searched for each latest-version
        // item. Removals come first in the result, in latest-version order, followed by additions
        // and version changes in the order of sc.
        JetbrainsPackageSoftwareDiff diffItem;
        // Dereferenced without a check, so bdp must have a latest version.
        BundledDeliveryPackageVersion latestVersion = bdp.getLatestVersion();
        // package diff
        JetbrainsPackageVersionDiff packageDiff = new JetbrainsPackageVersionDiff();
        packageDiff
                .setSoftwareDiff(new ArrayList<JetbrainsPackageSoftwareDiff>());
        // Version.parseVersion throws IllegalArgumentException if the package version string is
        // malformed.
        packageDiff.setVersion(Version.parseVersion(bdp.getPackageVersion()));

        if (latestVersion.getSoftware() != null
                && !latestVersion.getSoftware().isEmpty()) {
            // software of the latest version that is missing in the given list is removed
            for (BundledDeliveryPackageVersionSoftware bdpvs : latestVersion
                    .getSoftware()) {
                if (Collections.binarySearch(sc, bdpvs, cmp) < 0) {
                    diffItem = new JetbrainsPackageSoftwareDiff();
                    diffItem.setId(bdpvs.getId());
                    // Removal items carry only a source version. In every branch the name falls
                    // back to the id when the title is null.
                    diffItem.setOperation(JetbrainsPackageDiffOperation.REMOVAL);
                    diffItem.setSoftwareName(bdpvs.getTitle() != null ? bdpvs
                            .getTitle() : bdpvs.getId());
                    diffItem.setSourceVersion(bdpvs.getVersion());
                    diffItem.setScope(bdpvs.getScope());
                    diffItem.setType(bdpvs.getType());
                    packageDiff.getSoftwareDiff().add(diffItem);
                }
            }
        }

        // sort latest version items for binary search
        List<BundledDeliveryPackageVersionSoftware> sortedLatestVersionSoftwareList = new ArrayList<BundledDeliveryPackageVersionSoftware>();
        if (latestVersion.getSoftware() != null
                && !latestVersion.getSoftware().isEmpty()) {
            sortedLatestVersionSoftwareList.addAll(latestVersion.getSoftware());
            // The sort is done on a copy, so the order of the latest version's own list is left
            // untouched.
            Collections.sort(sortedLatestVersionSoftwareList, cmp);
        }

        for (BundledDeliveryPackageVersionSoftware bdpvs : sc) {
            // With no latest-version software, every item in sc is an addition. Otherwise an item
            // is an addition when the search returns a negative insertion point.
            if (sortedLatestVersionSoftwareList.isEmpty()
                    || Collections.binarySearch(
                            sortedLatestVersionSoftwareList, bdpvs, cmp) < 0) {
                // software missing in the latest version is added
                diffItem = new JetbrainsPackageSoftwareDiff();
                diffItem.setId(bdpvs.getId());
                diffItem.setOperation(JetbrainsPackageDiffOperation.ADDITION);
                diffItem.setSoftwareName(bdpvs.getTitle() != null ? bdpvs
                        .getTitle() : bdpvs.getId());
                diffItem.setTargetVersion(bdpvs.getVersion());
                diffItem.setScope(bdpvs.getScope());
                diffItem.setType(bdpvs.getType());
                packageDiff.getSoftwareDiff().add(diffItem);
            } else if (!sortedLatestVersionSoftwareList.isEmpty()
                    && Collections.binarySearch(
                            sortedLatestVersionSoftwareList, bdpvs, cmp) >= 0) {
                // same on both versions, need to check version
                BundledDeliveryPackageVersionSoftware latestBdpvs = sortedLatestVersionSoftwareList
                        .get(Collections.binarySearch(
                                sortedLatestVersionSoftwareList, bdpvs, cmp));
                // Any version difference, higher or lower, yields an UPGRADE item with the latest
                // version as source and the listed one as target, e.g. source 1.0.0 and target
                // 1.2.0. Equal versions add nothing.
                if (bdpvs.getVersion().compareTo(latestBdpvs.getVersion()) != 0) {
                    // with versions mismatch (upgrade)
                    diffItem = new JetbrainsPackageSoftwareDiff();
                    diffItem.setId(bdpvs.getId());
                    diffItem.setOperation(JetbrainsPackageDiffOperation.UPGRADE);
                    diffItem.setSoftwareName(bdpvs.getTitle() != null ? bdpvs
                            .getTitle() : bdpvs.getId());
                    diffItem.setSourceVersion(latestBdpvs.getVersion());
                    diffItem.setTargetVersion(bdpvs.getVersion());
                    diffItem.setScope(bdpvs.getScope());
                    diffItem.setType(bdpvs.getType());
                    packageDiff.getSoftwareDiff().add(diffItem);
                }
            }
        }

        return packageDiff;
    }

    /**
     * Get the size of the first existing patch file, in megabytes
     */
    public static long getPackagePatchSize(PackagePromotion promotion,
            SoftwarePackVersionComponent pack) {
        // Stays 0 when no target has a patch file in the version directory.
        long result = 0;
        File promotionsBaseDir = JetbrainsPackageDiffHelper
                .getBasePromotionDir(promotion.getPackageID());
        // This directory is named with the promotion's full VC version string, unlike
        // getVersionDir, which uses only major.minor.
        File versionDir = new File(promotionsBaseDir,
                promotion.getPackageVCVersion());

        // Targets are tried in enum declaration order, and the first file that exists decides the
        // size.
        for (JetBrainsTarget t : JetBrainsTarget.values()) {
            String patchName = JetbrainsPackageDiffHelper.getPachFileName(pack,
                    t);
            File f = new File(versionDir, patchName);
            if (f.exists()) {
                // f.length() is divided as a double, so rounding gives the nearest whole
                // megabyte: 3,145,727 bytes gives 3.
                result = Math.round(f.length() / (1024.0 * 1024));
                break;
            }
        }

        return result;
    }

    public static String getPachFileName(SoftwarePackVersionComponent pack,
            JetBrainsTarget target) {
        Version jVersion = getJetbrainsBuildVersion(pack);
        String platformSufix = target.getSuffix();
        // String.valueOf keeps MessageFormat from applying locale number formatting such as
        // "1,000". With product code XY, build version 2.3 and suffix s, the name is
        // XY-2.3-2.4-patch-s.jar, a patch from build major.minor to major.(minor+1).
        return MessageFormat.format("{5}-{0}.{1}-{2}.{3}-patch-{4}.jar",
                String.valueOf(jVersion.getMajor()),
                String.valueOf(jVersion.getMinor()),
                String.valueOf(jVersion.getMajor()),
                String.valueOf(jVersion.getMinor() + 1), platformSufix,
                getProductCode(pack));
    }

    public static String getProductCode(SoftwarePackVersionComponent pack) {
        return pack
                .getParameter("intellij.product.code");
    }

    public static Version getJetbrainsBuildVersion(
            SoftwarePackVersionComponent pack) {
        // OSGi parseVersion returns 0.0.0 for a null or empty parameter and throws
        // IllegalArgumentException for a malformed one.
        return Version.parseVersion(pack
                .getParameter("intellij.build.version"));
    }

    public static File getVersionDir(String packageId, Version packageVCVersion) {
        File promotionsBaseDir = JetbrainsPackageDiffHelper
                .getBasePromotionDir(packageId);
        // Only major and minor are used, so 4.2.7 maps to <base>/4.2.
        return new File(promotionsBaseDir, MessageFormat.format(
                "{0}.{1}", String.valueOf(packageVCVersion.getMajor()),
                String.valueOf(packageVCVersion.getMinor())));
    }

    public static File getPatchesDir(String packageId,
            Version primaryPackageVCPrevVersion,
            Version primaryPackagePromotionVersion) {
        // Resolves to <base>/<previous major.minor>/patches/<promotion major.minor>.
        return new File(
                JetbrainsPackageDiffHelper.getBasePromotionDir(packageId),
                JetbrainsPackageDiffHelper.getPackagePatchesRelativePath(
                        primaryPackageVCPrevVersion,
                        primaryPackagePromotionVersion));
    }

    /**
     * Get relative patches path
     */
    public static String getPackagePatchesRelativePath(
            Version primaryPackageVCPrevVersion,
            Version primaryPackagePromotionVersion) {
        StringBuilder sb = new StringBuilder();
        // A previous version of 1.2.5 and a promotion version of 1.3.0 give 1.2/patches/1.3. Micro
        // and qualifier are dropped.
        sb.append(MessageFormat.format("{0}.{1}/patches/{2}.{3}",
                String.valueOf(primaryPackageVCPrevVersion.getMajor()),
                String.valueOf(primaryPackageVCPrevVersion.getMinor()),
                String.valueOf(primaryPackagePromotionVersion.getMajor()),
                String.valueOf(primaryPackagePromotionVersion.getMinor())));

        return sb.toString();
    }

    public static File getBasePromotionDir(String packageId) {
        File baseDir = getBaseDir();
        if (baseDir == null) {
            // base dir is absent
            return null;
        }

        // get promotion base dir
        File promotionBaseDir = new Path(baseDir.getAbsolutePath())
                .append("artifacts").append("promoted-packages")
                .append(packageId).toFile();

        // Returns null rather than a path that does not exist when <data
        // dir>/artifacts/promoted-packages/<packageId> is not a directory, so callers must handle
        // null.
        if (!promotionBaseDir.isDirectory()) {
            // promotion base dir is absent
            return null;
        }

        return promotionBaseDir;
    }

    /**
     * Get server data directory (where all data is stored)
     */
    private static File getBaseDir() {
        // The property is read on every call, so a changed value takes effect on the next lookup.
        String renderDir = System
                .getProperty("com.privavik.pulse.server.delivery.data.dir");
        if (renderDir == null) {
            // The warning is logged under BundledDeliveryPackageUtil's logger name, not this
            // class's name.
            Logger.getLogger(BundledDeliveryPackageUtil.class.getName()).log(
                    Level.WARNING,
                    "com.privavik.pulse.server.delivery.data.dir"
                            + " must be correctly configured.");
            return null;
        }

        return new File(renderDir);
    }

}
