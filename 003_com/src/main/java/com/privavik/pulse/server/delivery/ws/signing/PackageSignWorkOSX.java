/*
 * Defines a macOS signing work item for package installers, together with the static hooks that
 * create such items. createWork passes a reflected reference to processPromotionArtifact into
 * PackageSignWorkService.createWork. processPromotionArtifact builds one item per usable artifact
 * and sets its version, snapshot flag, volume name and priority. performWork later hands the
 * stored package id, version and snapshot flag back to PackageSignWorkService to do the signing.
 * isObsolete reports items whose package was deleted or whose available major version has moved
 * past the item's own.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Version;

public class PackageSignWorkOSX extends AbstractSignWorkOSX
        implements IPackageSigningWork {
    private String packageId;
    private Version version;
    private String volumeName;
    private boolean snapshot;

    /**
     * The method is looked up lazily and cached; if the lookup fails it stays null, so the next
     * call tries again.
     */
    private static Method availableDescriptionMethod;

    /**
     * One static set is shared, and every item receives this same instance as its capabilities.
     */
    private static Set<SignerCapabilities> packageCapabilities = new HashSet<SignerCapabilities>();

    static {
        packageCapabilities.add(SignerCapabilities.TGZTODMG);
    }

    /**
     * Only packageId is set here; processPromotionArtifact fills in version, snapshot, volume
     * name, source file and artifact type afterwards. Example id: "pkg::1.2.0::mac::offline".
     */
    private PackageSignWorkOSX(String packageId, String packageVersion,
                        Set<SignerCapabilities> capabilities, boolean offline) {
        super(packageId + "::" + packageVersion + "::mac" +
                        (offline ? "::offline" : ""),
                capabilities);
        this.packageId = packageId;
    }

    @Override
    public IStatus performWork(File signerDir) {
        return PackageSignWorkService.processPackageWork(packageId, version,
                snapshot, this, "macosx", signerDir, getBaseDir());
    }

    @Override
    public String getVolumeName() {
        return volumeName;
    }

    /**
     * getMethod finds only public methods, which is why processPromotionArtifact is public;
     * Boolean.TYPE matches its primitive boolean parameter.
     */
    public static Method getAvailableDescriptionsMethod() {
        if (availableDescriptionMethod == null) {
            try {
                availableDescriptionMethod = PackageSignWorkOSX.class
                        .getMethod("processPromotionArtifact",
                                new Class[] {
                                    AvailableInstallersDescription.class,
                                    Set.class,
                                    IPath.class,
                                    PackagePromotionArtifact.class,
                                    Boolean.TYPE
                                });
            } catch (Exception ex) {
                DeliveryLog.io().log(Level.SEVERE, "Can not get processPromotionArtifact method", ex);
            }
        }
        return availableDescriptionMethod;
    }

    /**
     * Both overloads target "macosx" with the same base directory; they differ only in whether the
     * package is given as id plus version or as a full description.
     */
    public static Set<ISigningWork> createWork(String packageId, Version packageVersion,
                    Method availableDescriptionsMethod) {
        return PackageSignWorkService.createWork(
                packageId, packageVersion, getBaseDir(), "macosx", availableDescriptionsMethod);
    }

    public static Set<ISigningWork> createWork(AvailableInstallersDescription description, 
                        Method availableDescriptionsMethod) {
        return PackageSignWorkService.createWork(description, getBaseDir(), "macosx",
                availableDescriptionsMethod);
    }

    /**
     * At most one item is added to work per call.
     */
    public static void processPromotionArtifact(AvailableInstallersDescription description,
                    Set<ISigningWork> work, IPath artifactContentPath, 
                    PackagePromotionArtifact artifact, boolean snapshot) {
        File sourceFile = artifactContentPath.append(artifact.getFileName()).toFile();
        // Missing files are skipped, and so are files that are already .dmg.
        if (!sourceFile.exists() || sourceFile.getName().endsWith(".dmg")) {
            return;
        }

        PackageSignWorkOSX workItem = new PackageSignWorkOSX(description.getId(), description.getVersion(),
                packageCapabilities, artifact.getType() == PackagePromotionArtifact.ArtifactType.OFFLINE_INSTALLER);
        workItem.sourceFile = sourceFile;
        workItem.artifactType = artifact.getType();
        // parseVersion throws on a malformed string, and that exception propagates to the caller.
        workItem.version = Version.parseVersion(description.getVersion());
        workItem.snapshot = snapshot;

        ModelTransaction t = new ModelTransaction();
        String volumeName = null;
        try {
            DeliveryPackage deliveryPackage = t.getVersioned(DeliveryPackage.class, description.getId());
            // If the branding title has any character at or above U+00A0, the active short title
            // is used; otherwise the title itself is used. A null title throws inside
            // containsSpecialChars, which is caught and logged, so volumeName stays null.
            if (deliveryPackage != null &&
                        deliveryPackage.getBranding() != null &&
                        containsSpecialChars(deliveryPackage.getBranding().getTitle())) {
                volumeName = deliveryPackage.getBranding().getActiveShortTitle();
            } else if (deliveryPackage != null && deliveryPackage.getBranding() != null) {
                volumeName = deliveryPackage.getBranding().getTitle();
            }
        } catch (Exception ex) {
            DeliveryLog.io().log(Level.WARNING, "Can not find volume name for signing work", ex);
        } finally {
            t.unlock();
        }
        // Falls back to the installer name up to its first '-': "Tool-1.2-mac" gives "Tool", and a
        // name with no dash is used whole.
        workItem.volumeName = volumeName != null ? volumeName :
            artifact.getInstallerName().indexOf('-') < 0 ? artifact.getInstallerName() :
            artifact.getInstallerName().substring(0,
                artifact.getInstallerName().indexOf('-'));

        setWorkPriority(workItem, artifact);

        work.add(workItem);
    }

    private static boolean containsSpecialChars(String str) {
        boolean containsSpecial = false;
        for (char c : str.toCharArray()) {
            // ASCII and control characters below 0xA0 are not special; 'é' (0xE9) is.
            if ((c & 0xFFFF) >= 0x00A0) {
                containsSpecial = true;
                break;
            }
        }

        return containsSpecial;
    }

    private static void setWorkPriority(PackageSignWorkOSX workItem, PackagePromotionArtifact artifact) {
        // The snapshot flag outranks artifact type; any artifact type other than the two listed
        // leaves priority unchanged.
        if (workItem.snapshot) {
            workItem.priority = SignWorkPriority.SNAPSHOT.getPriority();
        } else {
            switch (artifact.getType()) {
                case ONLINE_INSTALLER:
                    workItem.priority = SignWorkPriority.ONLINE.getPriority();
                    break;
                case OFFLINE_INSTALLER:
                    workItem.priority = SignWorkPriority.OFFLINE.getPriority();
                    break;
            }
        }
    }

    @Override
    public boolean isObsolete() {
        ModelTransaction t = new ModelTransaction();
        try {
            DeliveryPackage deliveryPackage = t.getVersioned(DeliveryPackage.class, packageId);
            // Snapshot items become obsolete only when their package is deleted, never because of
            // a newer version.
            if (snapshot) {
                return deliveryPackage.isDeleted();
            }

            if (deliveryPackage.isDeleted()) {
                return true;
            }

            // is there a newer version?
            AvailableInstallersDescription description = 
                    t.getImmutable(AvailableInstallersDescription.class, packageId);
            // Only major versions are compared, and only when the content provider has a VC
            // version. An available 2.0 makes a 1.x item obsolete; 1.5 against 1.2 does not.
            if (deliveryPackage.getContentProvider().getVCVersion() != null &&
                        Version.parseVersion(description.getVersion()).getMajor() > version.getMajor()) {
                return true;
            }
        } catch (Exception ex) {
            DeliveryLog.io().log(Level.SEVERE, "Can not determine if package is obsolete", ex);
        } finally {
            t.unlock();
        }
        return false;
    }

    @Override
    public String getPackageId() {
        return packageId;
    }

    @Override
    public Version getVersion() {
        return version;
    }
}
