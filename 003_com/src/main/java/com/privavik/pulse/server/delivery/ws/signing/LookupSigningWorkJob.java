/*
 * Scans promoted packages and stored pack build results for installers that are not yet signed,
 * and queues signing work on the shared SigningQueueService. Each promoted package is handed to
 * the macOS and Windows package work factories, and their results are counted and logged. Packages
 * that yield nothing are gathered and logged once, in sorted order. All pack build results are
 * then read inside a model transaction, and a Windows or macOS pack work item is built for each
 * installer file that is present but not marked signed. If one package fails, it is logged and the
 * scan continues.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.api.PackSignWorkOSX;
import com.privavik.pulse.server.delivery.ws.api.PackSignWorkWindows;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.pack.PackBuildResult;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class LookupSigningWorkJob extends Job {
    
    /**
     * The queue is cleaned only here, when the job object is built; running the same instance
     * again does not call cleanQueue.
     */
    public LookupSigningWorkJob() {
        super("Lookup signing work");
        SigningQueueService.getInstance().cleanQueue();
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        DeliveryLog.io().log(Level.INFO, "Starting scan for installer signing work...");

        int numInstallers = 0;
        Map<String, AvailableInstallersDescription> packages = ModelCache.getInstance().getPromotedPackages();
        SortedSet<String> noWork = new TreeSet<String>();
        for (Map.Entry<String, AvailableInstallersDescription> entry : packages.entrySet()) {
            try {
                // The same description goes to both platform factories, each paired with the
                // reflected callback that its own class supplies.
                Set<ISigningWork> macWorkSet = PackageSignWorkOSX.createWork(entry.getValue(),
                        PackageSignWorkOSX.getAvailableDescriptionsMethod());
                SigningQueueService.getInstance().addWork(macWorkSet);

                Set<ISigningWork> winWorkSet = PackageSignWorkWindows.createWork(entry.getValue(),
                        PackageSignWorkWindows.getAvailableDescriptionsMethod());
                SigningQueueService.getInstance().addWork(winWorkSet);

                // A null set and an empty set both count as no work; the entry is recorded as
                // "title (key)".
                if ((macWorkSet == null || macWorkSet.isEmpty()) && (winWorkSet == null || winWorkSet.isEmpty())) {
                    noWork.add(entry.getValue().getTitle() + " (" + entry.getKey() + ")");
                } else {
                    // Example: 2 macOS items and 1 Windows item log "Found 3" and add 3 to the
                    // running total.
                    int count = 0;
                    if (macWorkSet != null) {
                        count += macWorkSet.size();
                    }
                    if (winWorkSet != null) {
                        count += winWorkSet.size();
                    }
                    DeliveryLog.io().log(Level.INFO, "Scan result - " +
                                    entry.getValue().getTitle() + " (" +
                                    entry.getKey() + "): " +
                                    "Found " + count + " installers needing signing");

                    numInstallers += count;
                }
            } catch (Exception ex) {
                DeliveryLog.io().log(Level.WARNING,
                        "Unable to determine work for package " + entry.getKey() +
                                ": " + entry.getValue().getTitle(), ex);
            }
        }

        if (!noWork.isEmpty()) {
            DeliveryLog.io().log(Level.INFO, "No signing work found for the following packages: "
                        + toNewlineString(noWork));
        }

        DeliveryLog.io().log(Level.INFO, "Finished scanning " + packages.size()
                            + " packages for potential installers to sign; found "
                            + numInstallers + " to sign");

        // Pack work is collected first and queued in a single addWork call, which is skipped when
        // the set is empty.
        Set<ISigningWork> packWork = new HashSet<ISigningWork>();
        ModelTransaction t = new ModelTransaction();
        try {
            List<PackBuildResult> buildResults = t.getAllImmutable(PackBuildResult.class);
            for (PackBuildResult buildResult : buildResults) {
                // A build result without installers is logged and skipped rather than failing the
                // whole pack scan.
                if (buildResult.getInstallers() == null) {
                    DeliveryLog.io().log(Level.WARNING,
                                "Pack build result does not have installers: " + buildResult.getId());
                    continue;
                }

                // One build result can add up to two items, one for each platform whose file
                // exists and is unsigned.
                if (buildResult.getInstallers().getWindowsFile() != null &&
                        !buildResult.getInstallers().isWindowsSigned()) {
                    packWork.add(new PackSignWorkWindows(buildResult, getResultDirectory(buildResult)));
                }

                if (buildResult.getInstallers().getMacFile() != null &&
                        !buildResult.getInstallers().isMacSigned()) {
                    packWork.add(new PackSignWorkOSX(buildResult, getResultDirectory(buildResult)));
                }
            }

            if (!packWork.isEmpty()) {
                SigningQueueService.getInstance().addWork(packWork);
            }

            DeliveryLog.io().log(Level.INFO, "Finished scanning " + buildResults.size()
                                + " packs for potential installers to sign; found "
                                + packWork.size() + " to sign");
        } catch (Exception ex) {
            // An exception here abandons the rest of the pack scan; because addWork runs after the
            // loop, none of the pack work gathered so far is queued.
            DeliveryLog.io().log(Level.WARNING, "Unable to deserialize some pack builds", ex);
        } finally {
            // The transaction is unlocked on every path, including after a failed read.
            t.unlock();
        }
        return Status.OK_STATUS;
    }

    /**
     * Every entry is preceded by a newline, so the list starts on its own line; {"A (1)", "B (2)"}
     * becomes "\nA (1)\nB (2)". The size times 25 is only an initial capacity.
     */
    private String toNewlineString(SortedSet<String> workList) {
        StringBuffer buffer = new StringBuffer(workList.size() * 25);
        for (String work : workList) {
            buffer.append("\n").append(work);
        }
        return buffer.toString();
    }

    /**
     * Pack signing works in the directory that holds the result's build-result.xml.
     */
    private File getResultDirectory(PackBuildResult buildResult) {
        return buildResult.getContentProvider().getFileFor(
                "build-result.xml").getParentFile();
    }
}
