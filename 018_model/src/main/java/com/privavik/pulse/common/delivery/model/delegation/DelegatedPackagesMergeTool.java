/*
 * Builds a new delivery package by combining a secondary (delegated) package with the principal
 * package it names, after validateMerge confirms the two belong together. mergePackages runs one
 * merge step per area (branding, workspace tasks, notifications, groups, software), each writing
 * into the fresh package, and the first three also add to a shared set the paths of files that
 * must come from the principal. The identity and text branding come from the secondary; the
 * licence, referenced packs, policies, RCP product, marketplace and component options come from
 * the principal; task, notification, group, software and IU lists combine both. Once that set is
 * complete, it decides where content is read from. Either the principal's files are copied into
 * the secondary's storage, with backups rolled back on failure, or a MergedPackageContentProvider
 * routes each path to the right provider.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePortalBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

public class DelegatedPackagesMergeTool {

    /**
     * Appended to a file's path to name its backup, for example "tasks/setup.xml" becomes
     * "tasks/setup.xml.bak"; restoreBackup strips exactly this many characters to get the original
     * path back.
     */
    private static final String BACKUP_SUFFIX = ".bak";

    /**
     * Merges the priciple with the delegated(secondary) package
     * 
     * @param delegatedPackage            the secondary package
     * @param principalPackage            the package which will create the parent
     *            to the secondary package
     * @param currentDeliveryGroups       the current delivery group set on the
     *            server
     * @param packageMergeContentProvider IDeliveryPackgeMergeContentProvider
     *            access to all the delivery packages on the server
     * @return the merge between the two packages
     */
    public static DeliveryPackage mergePackages(DeliveryPackage delegatedPackage,
            DeliveryPackage principalPackage, Collection<DeliveryGroup> currentDeliveryGroups,
            IDeliveryPackgeMergeContentProvider packageMergeContentProvider) {
        // Uses the non-copying mode, so the result reads principal files through a
        // MergedPackageContentProvider and principal items are flagged as coming from the
        // principal.
        return mergePackages(delegatedPackage, principalPackage, currentDeliveryGroups,
                packageMergeContentProvider, false);
    }

    /**
     * Merges the priciple with the delegated(secondary) package
     * 
     * @param delegatedPackage            the secondary package
     * @param principalPackage            the package which will create the parent
     *            to the secondary package
     * @param currentDeliveryGroups       the current delivery group set on the
     *            server
     * @param packageMergeContentProvider IDeliveryPackgeMergeContentProvider
     *            access to all the delivery packages on the server
     * @param updateUsingPrincipalFiles   Copy Principal Package data should it be
     *            use as an update to a local Secondary Package
     * @return the merge between the two packages
     */
    public static DeliveryPackage mergePackages(DeliveryPackage delegatedPackage,
            DeliveryPackage principalPackage, Collection<DeliveryGroup> currentDeliveryGroups,
            IDeliveryPackgeMergeContentProvider packageMergeContentProvider,
            boolean updateUsingPrincipalFiles) {

        // Any failed check makes the whole merge return null, so callers must handle a null
        // result.
        if (!validateMerge(delegatedPackage, principalPackage)) {
            return null;
        }

        // principalFiles is filled by the branding, workspace-task and notification steps and is
        // only read at the end, so those steps must run before the content provider is chosen.
        DeliveryPackage newDeliveryPack = new DeliveryPackage();
        HashSet<String> principalFiles = new HashSet<String>();

        mergeBranding(principalPackage, delegatedPackage, newDeliveryPack, principalFiles);
        mergeWorkspaceTasks(principalPackage, delegatedPackage, newDeliveryPack, principalFiles,
                updateUsingPrincipalFiles);
        mergeNotifications(principalPackage, delegatedPackage, newDeliveryPack, principalFiles,
                updateUsingPrincipalFiles);

        // The group and software steps add no paths to principalFiles.
        mergeGroups(principalPackage, delegatedPackage, newDeliveryPack, currentDeliveryGroups);
        mergeSoftware(principalPackage, delegatedPackage, newDeliveryPack,
                packageMergeContentProvider, updateUsingPrincipalFiles);
        // With no principal licence the new package keeps whatever licence its constructor gives
        // it; the secondary's licence is never used.
        if (principalPackage.getLicense() != null) {
            newDeliveryPack.setLicense(principalPackage.getLicense());
        }

        // Any exception in this block, including a null primary pack or policies, is only logged
        // as a warning; the steps after the failing one are skipped and the partly filled package
        // is still returned.
        try {
            if (principalPackage.getPrimaryPackReference() != null) {
                newDeliveryPack.setPrimaryPackReference(
                        principalPackage.getPrimaryPackReference());
            }
            newDeliveryPack
                    .setPrimaryPack((DeliveryPackageReferencedPack) principalPackage.getPrimaryPack().clone());

            // The TreeSet orders the cloned referenced packs by their natural ordering, so packs
            // that compare as equal are kept only once.
            SortedSet<DeliveryPackageReferencedPack> secPacks = new TreeSet<DeliveryPackageReferencedPack>();
            for (DeliveryPackageReferencedPack referencedPack : principalPackage.getSecondaryPacks()) {
                secPacks.add((DeliveryPackageReferencedPack) referencedPack.clone());
            }

            newDeliveryPack.setSecondaryPacks(secPacks);

            newDeliveryPack.setPolicies((DeliveryPackagePolicies) principalPackage.getPolicies().clone());

            // INHERITED on the secondary means it takes the principal's level; for example a
            // secondary set to INHERITED with a principal at some level L ends up at L, while any
            // other secondary value is kept as is.
            if (DeliveryAuthenticationLevel.INHERITED.equals(delegatedPackage.getAuthenticationLevel())) {
                newDeliveryPack.setAuthenticationLevel(principalPackage.getAuthenticationLevel());
            } else {
                newDeliveryPack.setAuthenticationLevel(delegatedPackage.getAuthenticationLevel());
            }

            if (principalPackage.getRCPProduct() != null) {
                newDeliveryPack.setRCPProduct(
                        (DeliveryPackageRCPProduct) principalPackage.getRCPProduct().clone());
            }
            if (principalPackage.getMarketplace() != null) {
                newDeliveryPack.setMarketplace(
                        (DeliveryPackageMarketplace) principalPackage.getMarketplace().clone());
            }
            newDeliveryPack.setAllowComponentPresets(principalPackage.getAllowComponentPresets());
            newDeliveryPack.setUsersCanChooseComponents(principalPackage.getUsersCanChooseComponents());
        } catch (Exception e2) {
            DeliveryLog.io().log(Level.WARNING, "The package cant be cloned");
        }

        // In copying mode the principal's files are written into the secondary's own storage;
        // otherwise nothing is written and reads are redirected per path.
        if (updateUsingPrincipalFiles) {

            // This runs only after every merge step, because principalFiles is complete only at
            // this point.
            boolean isSuccessful = copyPrincipalFiles(delegatedPackage, principalPackage
                    .getContentProvider(), principalFiles);
            // A failed copy discards the merged package; copyPrincipalFiles has already restored
            // the secondary's files by then.
            if (!isSuccessful) {
                return null;
            }
            // The copied files now live in the secondary's storage, so its own provider alone is
            // enough.
            newDeliveryPack.init(delegatedPackage.getContentProvider());
        } else {
            newDeliveryPack.init(new MergedPackageContentProvider(
                    principalPackage.getContentProvider(),
                    delegatedPackage.getContentProvider(), principalFiles));
        }
        return newDeliveryPack;
    }

    /**
     * Copies every principal path into the secondary's storage and returns true only if all copies
     * succeed, which includes an empty path set. A regular file already at a path is renamed to a
     * backup first, and a path with no existing file is recorded so rollback can delete what was
     * written there. On IOException, rollback runs and the method returns false; on success the
     * backups are deleted.
     */
    private static boolean copyPrincipalFiles(DeliveryPackage secondaryPackage, 
            IVersionedContentProvider principalContent, Set<String> principalPackageFiles) {

        IVersionedContentProvider packageFilesProvider = secondaryPackage.getContentProvider();

        List<File> backupFiles = new ArrayList<File>();
        List<File> filesToDelete = new ArrayList<File>();

        try {
            for (String fileLocation : principalPackageFiles) {
                boolean fileExist = false;
                // getFileFor may give null, in which case the path goes into neither rollback
                // list, but its stream is still copied.
                File f = packageFilesProvider.getFileFor(fileLocation);
                if (f != null && f.isFile()) {
                    fileExist = true;
                    File backupFile =
                            new File(f.getPath() + BACKUP_SUFFIX);
                    f.renameTo(backupFile);
                    backupFiles.add(backupFile);
                }

                // Tracks newly created files so that rollback can remove them and leave the
                // secondary as it was.
                if (!fileExist && f != null) {
                    filesToDelete.add(f);
                }
                // The nested finally blocks close the output stream before the input stream, and
                // both are closed even when the copy throws.
                InputStream principalStream = principalContent.getStream(fileLocation);
                try {
                    OutputStream op = packageFilesProvider.getOutputStream(fileLocation);
                    try {
                        StreamServices.copy(principalStream, op);
                    } finally {
                        op.close();
                    }
                } finally {
                    principalStream.close();
                }
            }
        } catch (IOException e) {
            restoreBackup(backupFiles, filesToDelete);
            DeliveryLog.io().log(Level.SEVERE,
                    "Unable to copy Principal Package files for Secondary Package " + secondaryPackage
                            .getId());
            return false;
        }
        // Backups are deleted only once every path has been copied, since until then they are
        // still needed for rollback.
        for (File bk : backupFiles) {
            bk.delete();
        }
        return true;
    }

    /**
     * Deletes the newly created files first, then renames each backup to its original path; for
     * example "img/logo.png.bak" loses its last four characters and becomes "img/logo.png" again.
     */
    private static void restoreBackup(List<File> backupFiles, List<File> filesToDelete) {
        for (File deleteMe : filesToDelete) {
            deleteMe.delete();
        }
        for (File bk : backupFiles) {
            String restoreToFile =
                    bk.getPath().substring(0, bk.getPath().length() - BACKUP_SUFFIX.length());
            bk.renameTo(new File(restoreToFile));
        }
    }

    /**
     * Checks, in this order, that the delegated package is a secondary whose primary pack id is
     * not "on-demand", that the principal exists, that it is the package the secondary names, and
     * that both use the same primary pack id. Each failure logs a warning and returns false.
     * delegatedPackage must not be null, because it is dereferenced before any check.
     */
    private static boolean validateMerge(DeliveryPackage delegatedPackage,
            DeliveryPackage principalPackge) {

        if (!delegatedPackage.isSecondaryPackage() || delegatedPackage.getPrimaryPack().getId().equals(
                "on-demand")) {
            DeliveryLog.io().log(Level.WARNING,
                    "The package provided is not a Secondary Package");
            return false;
        }

        // Read before the null check so that the warning can name the missing principal package.
        String principalPackageId = delegatedPackage.getPrincipalPackageId().getId();

        if (principalPackge == null) {
            DeliveryLog.io().log(Level.WARNING,
                    new StringBuilder("The principal package ").append(principalPackageId).append(
                            " does not exist").toString());
            return false;
        }

        // Rejects a principal that exists but is not the one this secondary names as its parent.
        if (!principalPackageId.equals(principalPackge.getId())) {
            String s =
                    MessageFormat.format(
                            "The Principal Package {0} is not the parent of the Secondary Package {1}",
                            principalPackge.getId(), delegatedPackage.getId());

            DeliveryLog.io().log(Level.WARNING, s);
            return false;
        }

        if (!principalPackge.getPrimaryPack().getId().equals(delegatedPackage.getPrimaryPack().getId())) {
            DeliveryLog.io().log(Level.WARNING,
                    "Unable to merge packages because they primary pack are not compatible");
            return false;
        }
        return true;
    }

    /**
     * Also sets the merged id to the secondary's id. Title, short title, version, description and
     * their calculate flags come only from the secondary. Images and portal branding fall back to
     * the principal only when the secondary has none, and the paths of any images taken over are
     * recorded as principal files.
     */
    private static void mergeBranding(DeliveryPackage principalPkg, DeliveryPackage delegated,
            DeliveryPackage toPopulate, Set<String> filesToLoadFromPrincipal) {
        toPopulate.setId(delegated.getId());

        DeliveryPackageBranding toPopulateBranding = new DeliveryPackageBranding();
        toPopulate.setBranding(toPopulateBranding);
        DeliveryPackageBranding delegatedBranding = delegated.getBranding();
        toPopulateBranding.setTitle(delegatedBranding.getTitle());
        toPopulateBranding.setShortTitle(delegatedBranding.getShortTitle());
        toPopulateBranding.setCalculateShortTitle(delegatedBranding.getCalculateShortTitle());
        toPopulateBranding.setVersion(delegatedBranding.getVersion());
        toPopulateBranding.setCalculateVersion(delegatedBranding.getCalculateVersion());
        toPopulateBranding.setDescription(delegatedBranding.getDescription());

        SortedSet<SizedImage> principalImages = principalPkg.getBranding().getImages();
        DeliveryPackagePortalBranding parentPortalBranding = principalPkg.getPortalBranding();

        // A fresh TreeMap is filled with the principal's parameters first and then the
        // secondary's, so the secondary wins on shared keys; for example principal {a=1, b=2} and
        // secondary {b=3} give {a=1, b=3}, with keys in sorted order.
        toPopulate.getBranding().setParameters(new TreeMap<String, String>());
        toPopulate.getBranding().getParameters().putAll(
                principalPkg.getBranding().getParameters());
        toPopulate.getBranding().getParameters().putAll(
                delegated.getBranding().getParameters());

        SortedSet<SizedImage> delegatedImages = delegatedBranding.getImages();
        // A null or empty secondary image set counts as "no images", so the principal's images and
        // their paths are used.
        if (delegatedImages == null || delegatedImages.isEmpty()) {
            if (principalImages != null && !principalImages.isEmpty()) {
                for (SizedImage sizedImage : principalImages) {
                    filesToLoadFromPrincipal.add(sizedImage.getPath());
                }
                toPopulateBranding.setImages(principalImages);
            }
        } else {
            toPopulateBranding.setImages(delegatedImages);
        }

        DeliveryPackagePortalBranding delegatedPortalBranding =
                delegated.getPortalBranding();

        // Secondary portal branding is used only if it has a non-empty portal image; otherwise the
        // principal's is used under the same condition, and if neither has one the portal branding
        // is left unset.
        if (delegatedPortalBranding != null && delegatedPortalBranding
                .getPortalImage() != null && delegatedPortalBranding.getPortalImage().length() != 0) {

            toPopulate.setPortalBranding(delegatedPortalBranding);
        } else if (parentPortalBranding != null && parentPortalBranding
                .getPortalImage() != null && parentPortalBranding.getPortalImage().length() > 0) {
            filesToLoadFromPrincipal.add(parentPortalBranding.getPortalImage());
            toPopulate.setPortalBranding(parentPortalBranding);
        }
    }

    /**
     * Handles three cases. When the principal has no tasks, the secondary's tasks object is used
     * as is, possibly null, and no paths are recorded. When only the principal has tasks, clones
     * of them are used. When both have tasks, the principal clones come first, followed by the
     * secondary tasks whose path matches no principal task.
     */
    private static void mergeWorkspaceTasks(DeliveryPackage principalPkg, DeliveryPackage delegated,
            DeliveryPackage toPopulate, Set<String> filesToLoadFromPrincipal,
            boolean updateUsingPrincipalFiles) {
        DeliveryPackageWorkspaceTasks parentWorkspaceTasks = principalPkg.getWorkspaceTasks();
        if (parentWorkspaceTasks == null || parentWorkspaceTasks.getTasks() == null
                || parentWorkspaceTasks.getTasks().isEmpty()) {

            toPopulate.setWorkspaceTasks(delegated.getWorkspaceTasks());

            return;
        }
        // Every principal task path is recorded as a principal file, including paths that a
        // secondary task also uses.
        for (DeliveryPackageWorkspaceTask task : parentWorkspaceTasks.getTasks()) {
            filesToLoadFromPrincipal.add(task.getPath());
        }

        DeliveryPackageWorkspaceTasks delegatedWorkspaceTasks = delegated.getWorkspaceTasks();
        if (delegatedWorkspaceTasks == null || delegatedWorkspaceTasks
                .getTasks() == null || delegatedWorkspaceTasks.getTasks().isEmpty()) {
            List<DeliveryPackageWorkspaceTask> clonedTasks =
                    new ArrayList<DeliveryPackageWorkspaceTask>();
            for (DeliveryPackageWorkspaceTask task : parentWorkspaceTasks.getTasks()) {
                DeliveryPackageWorkspaceTask clonedTask = task.clone();
                // Principal items are flagged as from the principal only when content is served
                // through the merged provider; in copying mode they become ordinary local items.
                clonedTask.setFromPrincipal(!updateUsingPrincipalFiles);
                clonedTasks.add(clonedTask);
            }
            toPopulate.setWorkspaceTasks(new DeliveryPackageWorkspaceTasks(clonedTasks));
            return;
        }

        List<DeliveryPackageWorkspaceTask> resTasks =
                new ArrayList<DeliveryPackageWorkspaceTask>();
        // add clones of all parent tasks
        for (DeliveryPackageWorkspaceTask task : parentWorkspaceTasks.getTasks()) {
            DeliveryPackageWorkspaceTask clonedTask = task.clone();
            clonedTask.setFromPrincipal(!updateUsingPrincipalFiles);
            resTasks.add(clonedTask);
        }

        // add delegated tasks whose path is not used by a parent task
        for (DeliveryPackageWorkspaceTask delegatedTask : delegatedWorkspaceTasks.getTasks()) {
            boolean add = true;
            for (DeliveryPackageWorkspaceTask parentTasks : parentWorkspaceTasks.getTasks()) {
                if (delegatedTask.getPath().equals(parentTasks.getPath())) {
                    add = false;
                    break;
                }
            }
            if (add) {
                resTasks.add(delegatedTask);
            }
        }
        toPopulate.setWorkspaceTasks(new DeliveryPackageWorkspaceTasks(resTasks));
    }

    /**
     * Principal notifications are cloned and flagged, and their image and custom jar paths are
     * recorded; the secondary's are then added to the same TreeSet. Since TreeSet.add keeps the
     * element already present, a secondary notification that compares equal to a principal one is
     * dropped. If the merged set is empty, the target's notifications are left untouched.
     */
    private static void mergeNotifications(DeliveryPackage principalPkg, DeliveryPackage delegated,
            DeliveryPackage toPopulate, Set<String> filesToLoadFromPrincipal,
            boolean updateUsingPrincipalFiles) {

        SortedSet<DeliveryPackageNotification> mergedNotifications =
                new TreeSet<DeliveryPackageNotification>();
        SortedSet<DeliveryPackageNotification> parentNotifications =
                principalPkg.getNotifications();

        if (parentNotifications != null && !parentNotifications.isEmpty()) {
            for (DeliveryPackageNotification notification : parentNotifications) {
                if (notification.getImage() != null) {
                    filesToLoadFromPrincipal.add(notification.getImage().getPath());
                }
                if (notification.getCustomJar() != null) {
                    filesToLoadFromPrincipal.add(notification.getCustomJar().getPath());
                }
                DeliveryPackageNotification clonedNotification = notification.clone();
                clonedNotification.setFromPrincipal(!updateUsingPrincipalFiles);
                mergedNotifications.add(clonedNotification);
            }
        }

        SortedSet<DeliveryPackageNotification> delegatedNotifications =
                delegated.getNotifications();

        if (delegatedNotifications != null && !delegatedNotifications.isEmpty()) {
            for (DeliveryPackageNotification notification : delegatedNotifications) {
                mergedNotifications.add(notification);
            }
        }

        if (!mergedNotifications.isEmpty()) {
            toPopulate.setNotifications(mergedNotifications);
        }

    }

    /**
     * Forces the merged package into INCLUDE_ITEMS_IN_SET mode and includes the union of the
     * groups each source package resolves to. Groups are only set when that union is non-empty.
     */
    private static void mergeGroups(DeliveryPackage principalPkg, DeliveryPackage delegated,
            DeliveryPackage toPopulate, Collection<DeliveryGroup> currentDeliveryGroups) {
        toPopulate.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
        SortedSet<IDValue> allGroups = getGroupsForPackage(principalPkg, currentDeliveryGroups);
        SortedSet<IDValue> delegatedGroups = getGroupsForPackage(delegated, currentDeliveryGroups);
        allGroups.addAll(delegatedGroups);
        if (!allGroups.isEmpty()) {
            toPopulate.setGroupsForInclusionMode(allGroups);
        }
    }

    /**
     * Method to extract the Groups that need to be added to a specific new Package
     * 
     * @param packageToPopulateFrom the package whose assigned groups are collected
     * @param currentDeliveryGroups the delivery groups currently on the server
     * @return a sorted set of IDValues of the groups the package belongs to
     */
    private static SortedSet<IDValue> getGroupsForPackage(
            DeliveryPackage packageToPopulateFrom, Collection<DeliveryGroup> currentDeliveryGroups) {

        // In INCLUDE_ITEMS_IN_SET mode the package's own set is returned directly. Any other mode
        // treats the set as groups to leave out and returns every server group whose id is not in
        // it; for example server groups g1, g2 and g3 with g2 listed give {g1, g3}.
        SortedSet<IDValue> currentGroupsForPackage =
                packageToPopulateFrom.getGroupsForInclusionMode();
        SortedSet<IDValue> toReturn = new TreeSet<IDValue>();
        if (packageToPopulateFrom.getGroupsInclusionMode() == GroupsInclusionMode.INCLUDE_ITEMS_IN_SET) {
            return currentGroupsForPackage;
        }

        for (DeliveryGroup deliveryGroup : currentDeliveryGroups) {
            boolean isGroupOnList = isGroupOnList(currentGroupsForPackage, deliveryGroup);
            if (!isGroupOnList) {
                toReturn.add(new IDValue(deliveryGroup.getId()));
            }
        }
        return toReturn;
    }

    private static boolean isGroupOnList(SortedSet<IDValue> currentGroupsForPackage,
            DeliveryGroup deliveryGroup) {

        // An empty or null list matches no group, so in non-include mode every server group is
        // returned.
        if (currentGroupsForPackage == null || currentGroupsForPackage.isEmpty()) {
            return false;
        }
        for (IDValue currentGroup : currentGroupsForPackage) {
            if (currentGroup.getId().equals(deliveryGroup.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exposed software is merged by ExposedSoftwareMergeTool. IUs are then combined as principal
     * clones, flagged as in the other steps, plus the secondary IUs whose id matches no principal
     * IU. An empty result leaves the target's included software or IUs unset.
     */
    private static void mergeSoftware(DeliveryPackage principalPkg, DeliveryPackage delegated,
            DeliveryPackage toPopulate,
            IDeliveryPackgeMergeContentProvider packageMergeContentProvider,
            boolean updatePackagewithPrincipal) {

        // handling exposed software first
        SortedSet<DeliveryPackageIncludeExposedSoftware> mergedSoftware =
                ExposedSoftwareMergeTool.getMergedExposedSoftware(delegated, principalPkg,
                        packageMergeContentProvider, updatePackagewithPrincipal);

        if (!mergedSoftware.isEmpty()) {
            toPopulate.setIncludedSoftware(mergedSoftware);
        }

        // now add principal IU
        SortedSet<DeliveryPackageIncludeExposedIU> mergedExposedIUs =
                new TreeSet<DeliveryPackageIncludeExposedIU>();
        SortedSet<DeliveryPackageIncludeExposedIU> principalIUs = principalPkg.getIncludedIUs();
        if (principalIUs != null && !principalIUs.isEmpty()) {
            for (DeliveryPackageIncludeExposedIU deliveryPackageIncludeExposedIU : principalIUs) {
                DeliveryPackageIncludeExposedIU clonedIU = deliveryPackageIncludeExposedIU
                        .clone();
                clonedIU.setFromPrincipal(!updatePackagewithPrincipal);
                mergedExposedIUs.add(clonedIU);
            }
        }

        SortedSet<DeliveryPackageIncludeExposedIU> delegateIUs = delegated.getIncludedIUs();
        if (delegateIUs != null && !delegateIUs.isEmpty()) {
            for (DeliveryPackageIncludeExposedIU deliveryPackageIncludeExposedIU : delegateIUs) {
                // Compares against the principal's original IU set rather than the merged set,
                // with ids as the only key.
                if (!isExposedIUOnList(principalIUs, deliveryPackageIncludeExposedIU)) {
                    mergedExposedIUs.add(deliveryPackageIncludeExposedIU);
                }
            }

        }

        if (!mergedExposedIUs.isEmpty()) {
            toPopulate.setIncludedIUs(mergedExposedIUs);
        }

    }

    /**
     * Matches by id alone; a null or empty list never matches, so the IU is kept.
     */
    private static boolean isExposedIUOnList(
            SortedSet<DeliveryPackageIncludeExposedIU> currentIUs,
            DeliveryPackageIncludeExposedIU iu) {

        if (currentIUs == null || currentIUs.isEmpty()) {
            return false;
        }
        for (DeliveryPackageIncludeExposedIU current : currentIUs) {
            if (current.getId().equals(iu.getId())) {
                return true;
            }
        }
        return false;
    }

}
